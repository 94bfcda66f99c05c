/*
 * Counts and logs the RTC layer's quality events: errors by type and the remote SDP of each
 * handle.
 */
package com.baidu.rtc.utils;

import java.math.BigInteger;
import java.util.EnumMap;
import java.util.Map;

public class EventReporter {
    public enum ErrorType { PEERCONNECTION_CREATE_ERROR, SIGNAL_CHANNEL_ERROR }

    private static final EventReporter INSTANCE = new EventReporter();
    private final Map<ErrorType, Integer> errorCounts = new EnumMap<>(ErrorType.class);

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void reportError(ErrorType type) {
        errorCounts.merge(type, 1, Integer::sum);
        LogUtil.warn("event error " + type + " count " + errorCounts.get(type));
    }

    public void reportRemoteSdp(BigInteger handleId, String sdpInfo) {
        LogUtil.info("event remote sdp, handleId:" + handleId + " " + sdpInfo);
    }
}
