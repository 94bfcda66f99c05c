/*
 * Stand-in for the native WebRTC client behind RTCPeerConnection (its native libraries don't load
 * on a JVM): a Robolectric shadow answering each native call from its arguments. An offer is made
 * from the connection's config, an answer from the remote SDP; setting a remote SDP reports its
 * audio tracks (subscriber) and ICE connected; stats count the packets of each request.
 */
package org.webrtc.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCPeerConnection.class)
public class ShadowRTCPeerConnection {
    private static final AtomicLong NEXT_CLIENT = new AtomicLong(1);
    private static final Map<Long, Client> CLIENTS = new ConcurrentHashMap<>();

    private static class Client {
        final Map<Integer, RTCPeerConnection.Callback> callbacks = new ConcurrentHashMap<>();
        final Map<Integer, String> configs = new ConcurrentHashMap<>();
        final Map<Integer, String> remoteSdps = new ConcurrentHashMap<>();
        final Map<Integer, Integer> requests = new ConcurrentHashMap<>();
    }

    @Implementation
    protected static void nativeSetLogSinkConfig(String path, String logPrefix, int severity,
                                                 int alwayskeep, int logFileMaxByte) {
    }

    @Implementation
    protected static void nativeReleaseLogSink() {
    }

    @Implementation
    protected static long nativeCreateClient() {
        long pointer = NEXT_CLIENT.getAndIncrement();
        CLIENTS.put(pointer, new Client());
        return pointer;
    }

    @Implementation
    protected static void nativeDeleteClient(long pointer) {
        CLIENTS.remove(pointer);
    }

    @Implementation
    protected static int nativeCreatePeerConnectionFactory(long pointer, long adm,
                                                           String fieldTrials, String config) {
        return CLIENTS.containsKey(pointer) ? 0 : -1;
    }

    @Implementation
    protected static int nativeCreatePeerConnection(long pointer, int type, String config,
                                                    RTCPeerConnection.Callback callback) {
        Client client = CLIENTS.get(pointer);
        client.callbacks.put(type, callback);
        client.configs.put(type, config);
        callback.onCallback(RTCPeerConnection.Callback.EVENT_ICE_CONN_CHANGED,
                RTCPeerConnection.IceConnectionState.NEW, "");
        return 0;
    }

    @Implementation
    protected static int nativeClosePeerConnection(long pointer, int type) {
        Client client = CLIENTS.get(pointer);
        RTCPeerConnection.Callback callback = client.callbacks.remove(type);
        client.remoteSdps.remove(type);
        if (callback != null) {
            callback.onCallback(RTCPeerConnection.Callback.EVENT_ICE_CONN_CHANGED,
                    RTCPeerConnection.IceConnectionState.CLOSED, "");
        }
        return 0;
    }

    @Implementation
    protected static int nativeCreateOffer(long pointer, int type, String config,
                                           RTCPeerConnection.Observer observer) {
        String pcConfig = CLIENTS.get(pointer).configs.get(type);
        String direction = pcConfig.contains("sendAudio=1") ? "sendonly" : "recvonly";
        // The ssrc and the session id of the offer follow from the client pointer and the
        // connection type, so they repeat from run to run, whereas WebRTC draws random ones for
        // each offer it creates.
        long ssrc = (pointer * 7919 + type * 104729) % 2147483647;
        observer.onEvent(RTCPeerConnection.Observer.SUCC, sdp(ssrc, List.of("0"), direction, ssrc));
        return 0;
    }

    @Implementation
    protected static int nativeCreateAnswer(long pointer, int type, String config,
                                            RTCPeerConnection.Observer observer) {
        String remote = CLIENTS.get(pointer).remoteSdps.get(type);
        if (remote == null) {
            observer.onEvent(RTCPeerConnection.Observer.CREATE_ANSWER_FAIL, "no remote offer");
        } else {
            observer.onEvent(RTCPeerConnection.Observer.SUCC, answer(remote));
        }
        return 0;
    }

    @Implementation
    protected static int nativeSetRemoteSDP(long pointer, int type, String config, String sdp,
                                            RTCPeerConnection.Observer observer) {
        Client client = CLIENTS.get(pointer);
        if (!sdp.startsWith("v=0") || !sdp.contains("m=audio")) {
            observer.onEvent(RTCPeerConnection.Observer.SET_REMOTE_SDP_FAIL, "invalid sdp");
            return 0;
        }
        client.remoteSdps.put(type, sdp);
        observer.onEvent(RTCPeerConnection.Observer.SUCC, "");
        RTCPeerConnection.Callback callback = client.callbacks.get(type);
        if (type == RTCPeerConnection.Types.PC_SUBSCRIBER_TYPE) {
            String mid = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("a=mid:")) {
                    mid = line.substring(6);
                } else if (line.startsWith("a=ssrc:") && mid != null) {
                    callback.onCallback(RTCPeerConnection.Callback.EVENT_ON_TRACK, 0,
                            "{\"ssrc\":" + line.substring(7).split(" ")[0] + ",\"mid\":\"" + mid + "\"}");
                    mid = null;
                }
            }
        }
        // ICE is reported connected as soon as a valid remote SDP is set, with no candidates
        // gathered or checked; in WebRTC the connected state comes only after the ICE connectivity
        // checks succeed.
        callback.onCallback(RTCPeerConnection.Callback.EVENT_ICE_CONN_CHANGED,
                RTCPeerConnection.IceConnectionState.CONNECTED, "");
        return 0;
    }

    @Implementation
    protected static int nativeSetAudioEnable(long pointer, int type, int enabled) {
        return 0;
    }

    @Implementation
    protected static int nativeSetAudioVolume(long pointer, int type, String mid, int volume) {
        return 0;
    }

    /** Each request reports 50 packets more: "sent" for the publisher, "received" otherwise. */
    @Implementation
    protected static int nativeGetStats(long pointer, int type) {
        Client client = CLIENTS.get(pointer);
        RTCPeerConnection.Callback callback = client.callbacks.get(type);
        if (callback == null) {
            return -1;
        }
        int packets = 50 * client.requests.merge(type, 1, Integer::sum);
        String dir = type == RTCPeerConnection.Types.PC_PUBLISHER_TYPE ? "Sent" : "Received";
        callback.onCallback(RTCPeerConnection.Callback.EVENT_ON_STATS, 0,
                "type:audio,packets" + dir + ":" + packets + ",bytes" + dir + ":" + packets * 160 + "\n");
        return 0;
    }

    /** An SDP with one audio section for each mid, all in one direction and with one ssrc each. */
    public static String sdp(long sessionId, List<String> mids, String direction, long ssrc) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\n");
        for (int i = 0; i < mids.size(); i++) {
            sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mids.get(i))
                    .append("\r\na=").append(direction)
                    .append("\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n")
                    .append("a=ssrc:").append(ssrc + i).append(" cname:brtc\r\n");
        }
        return sb.toString();
    }

    /** The answer to an offer: its mids, the opposite direction and its own ssrcs. */
    public static String answer(String offer) {
        List<String> mids = new ArrayList<>();
        String direction = "sendrecv";
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                mids.add(line.substring(6));
            } else if (line.equals("a=sendonly")) {
                direction = "recvonly";
            } else if (line.equals("a=recvonly")) {
                direction = "sendonly";
            }
        }
        long ssrc = (offer.hashCode() & 0x7fffffffL) % 1000000007L;
        return sdp(ssrc, mids, direction, ssrc);
    }
}
