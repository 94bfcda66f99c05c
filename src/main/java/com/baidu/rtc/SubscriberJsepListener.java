/*
 * Passes a subscriber's remote offer to the room's remoteJsepHandler. When the room has partial
 * SDP enabled, the incoming SDP is first merged into room.mergedSdp, and the merged text replaces
 * the message's "sdp" field.
 */
package com.baidu.rtc;

import android.text.TextUtils;

import com.baidu.rtc.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

/**
 * 处理offer sdp 消息
 */
class SubscriberJsepListener
        implements RemoteJsepListener {
    final RtcRoom room;

    SubscriberJsepListener(RtcRoom rtcRoom) {
        room = rtcRoom;
    }

    @Override
    public void onRemoteJsep(SignalHandle params, JSONObject jsonobject) {
        boolean isPartial = jsonobject.optBoolean("partial");
        if (room.partialSdpEnabled) {
            // Keeps only the latest fragment, and only when the message is flagged partial. A
            // complete message clears it.
            room.partialSdp = isPartial ? jsonobject.optString("sdp") : "";
            // The first SDP seeds the merge, and each later SDP is folded in with
            // SdpUtils.mergeSdp, so mergedSdp grows across messages.
            if (TextUtils.isEmpty(room.mergedSdp)) {
                room.mergedSdp = jsonobject.optString("sdp");
            } else {
                room.mergedSdp = SdpUtils.mergeSdp(room.mergedSdp,
                        jsonobject.optString("sdp"));
            }
            try {
                // If writing the merged SDP fails, the error is only logged and the message is
                // forwarded with its original sdp.
                jsonobject.put("sdp", room.mergedSdp);
            } catch (JSONException e) {
                Logging.e("WebSocketChannel", "onRemoteJsep error : " + e.getMessage());
            }
        }
        room.remoteJsepHandler.onSubscriberRemoteJsep(params.handleId, jsonobject);
        LogUtil.debug("onSubscriberSetuped-onRemoteJsep");
    }
}
