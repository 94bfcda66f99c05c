/*
 * The state PeerConnectionClient keeps for one handle: its observers, its native connection type
 * (1 publisher, 2 subscriber) and the remote tracks' ssrc by mid.
 */
package com.baidu.rtc;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeerConnectionHandle {
    BigInteger handleId;
    PeerConnectionClient.PcObserver pcObserver;
    PeerConnectionClient.SdpObserver answerObserver;
    PeerConnectionClient.SdpObserver offerObserver;
    PeerConnectionClient.SdpObserver remoteSdpObserver;
    int type;
    PeerConnectionClient.Options options;
    final Map<String, String> midSsrcMap = new ConcurrentHashMap<>();
}
