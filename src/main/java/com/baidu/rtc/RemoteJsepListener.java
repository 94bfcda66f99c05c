/*
 * Receives the remote JSEP message (an SDP offer or answer) that the room server sends for a
 * handle.
 */
package com.baidu.rtc;

import org.json.JSONObject;

interface RemoteJsepListener {
    void onRemoteJsep(SignalHandle params, JSONObject jsonobject);
}
