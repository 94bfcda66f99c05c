/*
 * One signalling handle of the room: the publisher of the local audio, or the subscription to
 * another member's stream (feedId), with the listeners for its events.
 */
package com.baidu.rtc;

import java.math.BigInteger;

class SignalHandle {
    BigInteger handleId;
    long feedId;
    HandleListener onJoined;
    HandleListener onLeaving;
    RemoteJsepListener onRemoteJsep;
}
