/*
 * Forwards a remote JSEP message for a publisher handle, unchanged and keyed by the signal's
 * handle id, to the room's remoteJsepHandler, then logs that id.
 */
package com.baidu.rtc;

import com.baidu.rtc.utils.LogUtil;

import org.json.JSONObject;

/**
 * 处理answer sdp消息
 */
class PublisherJsepListener
        implements RemoteJsepListener {
    final RtcRoom room;

    PublisherJsepListener(RtcRoom rtcRoom) {
        room = rtcRoom;
    }

    @Override
    public void onRemoteJsep(SignalHandle params, JSONObject jsonobject) {
        room.remoteJsepHandler.onPublisherRemoteJsep(params.handleId, jsonobject);
        LogUtil.info("onPublisherRemoteJsep:"+params.handleId);
    }
}
