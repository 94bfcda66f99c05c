/*
 * The RTC room: signalling with the room server over a WebSocket, and the peer connections of
 * PeerConnectionClient. After login the server gives the publisher handle, whose offer publishes
 * the local audio; each other member's stream comes as an offer on a subscriber handle, which is
 * answered. Server messages are handled on the main thread.
 */
package com.baidu.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.rtc.utils.EventReporter;
import com.baidu.rtc.utils.LogUtil;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.ContextUtils;

import java.math.BigInteger;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The room is also the PeerEventListener that pcClient reports to, so offers and answers made by
 * the peer connections come back here and are sent to the server through sendJsep.
 */
class RtcRoom extends BaiduRtcRoom implements PeerEventListener {
    private static final String TAG = "WebSocketChannel";
    /** The room server's address, a setting that points at this machine unless changed. */
    static final String SERVER_PROPERTY = "rtc.server";

    private final Context context;
    private final String appId;
    private final String token;
    /**
     * The WebSocket callbacks run on the socket library's own thread. Posting through this handler
     * keeps onSignal, and every change it makes to handles, on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read at login for the connection options and again on each server message for AutoPublish
     * and AutoSubScribe.
     */
    private RtcParameterSettings settings = RtcParameterSettings.getDefaultSettings();
    private BaiduRtcRoomDelegate delegate;
    PeerConnectionClient pcClient;
    private WebSocketClient socket;
    private boolean shouldSubscribe;
    /**
     * Keyed by the server's handle id. A "joined" or "offer" message whose id is already present
     * replaces the earlier entry.
     */
    final Map<BigInteger, SignalHandle> handles = new ConcurrentHashMap<>();

    boolean partialSdpEnabled;
    String partialSdp = "";
    String mergedSdp = "";
    final RemoteJsepHandler remoteJsepHandler = new RemoteJsepHandler();

    RtcRoom(Context context, String appId, String token) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.token = token;
        ContextUtils.initialize(context);
    }

    @Override
    public void setParamSettings(RtcParameterSettings settings,
                                 RtcParameterSettings.RtcParamSettingType type) {
        this.settings = settings;
    }

    @Override
    public void setBaiduRtcRoomDelegate(BaiduRtcRoomDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns true once the connection attempt has started, not once the room is joined: connect()
     * does not wait, and the server's "joined" reply arrives later through onSignal.
     */
    @Override
    public boolean loginRtcRoomWithRoomName(String roomName, long userId, String userName,
                                            boolean shouldSubscribe) {
        this.shouldSubscribe = shouldSubscribe;
        String serverUrl = System.getProperty(SERVER_PROPERTY, "ws://localhost:8188");
        RtcParameterSettings s = settings;
        // Each login builds a new PeerConnectionClient. Sample rate and channel count are set
        // before init, with stereo giving 2 channels and mono 1.
        pcClient = PeerConnectionClient.newInstance();
        pcClient.setSampleRate(s.AudioFrequency);
        pcClient.setChannelCount(s.AudioChannel == RtcParameterSettings.RtcAudioChannel.RTC_AUDIO_STEREO ? 2 : 1);
        pcClient.setStreamFlags(true, true);
        pcClient.init(context, new PeerConnectionClient.Options(true, 0, serverUrl,
                s.EnableHardwareAec, s.EnableHardwareNs, false, false, true,
                false, false, false, s.EnableJitterRetransmission,
                s.VideoWidth, s.AudioBitrateMode, s.AudioChannel, s.AudioSource, s.AudioFrequency,
                s.PlayoutDelay, s.OpusComplexity, s.AudioContentType, s.NetworkDetectionMode), this);
        // The join message is completed before the socket exists. If a field cannot be added,
        // login returns false and no connection is attempted.
        JSONObject join = message("join");
        try {
            join.put("room", roomName).put("userId", userId).put("userName", userName)
                    .put("appId", appId).put("token", token);
        } catch (JSONException e) {
            return false;
        }
        socket = new WebSocketClient(URI.create(serverUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send(join.toString());
            }

            @Override
            public void onMessage(String text) {
                mainHandler.post(() -> onSignal(text));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                LogUtil.info(TAG + " closed: " + code + " " + reason);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error(TAG + " error: " + e);
                // Socket errors are counted under SIGNAL_CHANNEL_ERROR, while a close is only
                // logged.
                EventReporter.getInstance().reportError(EventReporter.ErrorType.SIGNAL_CHANNEL_ERROR);
            }
        };
        socket.connect();
        return true;
    }

    @Override
    public void logoutRtcRoom() {
        // The leave message is sent only on an open socket. The handles below are removed from
        // pcClient whether or not it was sent.
        if (socket != null && socket.isOpen()) {
            socket.send(message("leave").toString());
            socket.close();
        }
        for (BigInteger handleId : handles.keySet()) {
            pcClient.removeHandle(handleId);
        }
        handles.clear();
    }

    @Override
    public void destroy() {
        if (pcClient != null) {
            pcClient.destroy();
            pcClient = null;
        }
    }

    /**
     * Example: {"cmd":"joined","handleId":"5"} registers publisher handle 5 and, with AutoPublish,
     * starts its offer. {"cmd":"offer","handleId":"9","feed":42,...} registers subscriber 9 for
     * member 42 and hands it the jsep. "answer" and "leaving" act only on a handle that is already
     * registered.
     */
    private void onSignal(String text) {
        try {
            JSONObject msg = new JSONObject(text);
            String cmd = msg.getString("cmd");
            // A message without handleId looks up id 0. An id that is not a number throws
            // NumberFormatException, which is caught below and logged.
            SignalHandle handle = handles.get(new BigInteger(msg.optString("handleId", "0")));
            if ("joined".equals(cmd) || "offer".equals(cmd)) {
                // Offers are dropped unless both the AutoSubScribe setting and the login's
                // shouldSubscribe allow them. The return comes before registration, so a later
                // "leaving" for that id finds no handle.
                if ("offer".equals(cmd) && !(settings.AutoSubScribe && shouldSubscribe)) {
                    return;
                }
                handle = new SignalHandle();
                // Here handleId is required: getString throws JSONException when it is absent, and
                // the message is logged and dropped. feedId defaults to 0.
                handle.handleId = new BigInteger(msg.getString("handleId"));
                handle.feedId = msg.optLong("feed");
                handle.onJoined = new EmptyRoomListener(this);
                handles.put(handle.handleId, handle);
                if ("joined".equals(cmd)) {
                    handle.onLeaving = new EmptySignalListener(this);
                    handle.onRemoteJsep = new PublisherJsepListener(this);
                } else {
                    handle.onLeaving = h -> pcClient.removeHandle(h.handleId);
                    handle.onRemoteJsep = new SubscriberJsepListener(this);
                }
                handle.onJoined.onHandle(handle);
            }
            // With AutoPublish off, the publisher handle is still registered but no connection or
            // offer is made. The offer returns through onOffer and goes to the server as
            // "publish".
            if ("joined".equals(cmd) && settings.AutoPublish) {
                pcClient.createPublisherPeerConnection(handle.handleId);
                pcClient.startOffer(handle.handleId);
            } else if (("offer".equals(cmd) || "answer".equals(cmd)) && handle != null) {
                // For "offer" the handle was just created above, so it is never null here. For
                // "answer", a handle id the room does not know is ignored.
                handle.onRemoteJsep.onRemoteJsep(handle, msg.getJSONObject("jsep"));
            } else if ("leaving".equals(cmd) && handle != null) {
                handles.remove(handle.handleId);
                handle.onLeaving.onHandle(handle);
                LogUtil.info("member " + handle.feedId + " left");
            }
        } catch (JSONException | RuntimeException e) {
            LogUtil.error(TAG + " bad message: " + text + " " + e);
        }
    }

    private JSONObject message(String cmd) {
        try {
            return new JSONObject().put("cmd", cmd);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Example: sendJsep("publish", "offer", sdp, 5) sends
     * {"cmd":"publish","handleId":"5","jsep":{"type":"offer","sdp":sdp}}. When the socket is not
     * open, the message is dropped without error.
     */
    private void sendJsep(String cmd, String type, String sdp, BigInteger handleId) {
        try {
            JSONObject msg = message(cmd).put("handleId", handleId.toString())
                    .put("jsep", new JSONObject().put("type", type).put("sdp", sdp));
            if (socket != null && socket.isOpen()) {
                socket.send(msg.toString());
            }
        } catch (JSONException e) {
            LogUtil.error(TAG + " " + e);
        }
    }

    /**
     * Peer connection callbacks give the id as a long, so it is converted for the lookup. An
     * unknown id is described as a publisher, while handle 7 subscribed to member 42 gives
     * "subscriber 7 of member 42".
     */
    private String describe(long handleId) {
        SignalHandle handle = handles.get(BigInteger.valueOf(handleId));
        if (handle == null || handle.onRemoteJsep instanceof PublisherJsepListener) {
            return "publisher " + handleId;
        }
        return "subscriber " + handleId + " of member " + handle.feedId;
    }

    /** Hands the remote SDP of each handle to the peer connections. */
    class RemoteJsepHandler {
        /**
         * The publisher's answer is applied to the connection that the "joined" handling created.
         * A jsep without sdp passes an empty string.
         */
        void onPublisherRemoteJsep(BigInteger handleId, JSONObject jsep) {
            pcClient.setRemoteSdp(handleId, jsep.optString("sdp"));
        }

        /**
         * A subscriber's connection is created only now, from the server's offer, not when its
         * handle is registered.
         */
        void onSubscriberRemoteJsep(BigInteger handleId, JSONObject jsep) {
            pcClient.createSubscriberPeerConnection(handleId, jsep.optString("sdp"));
        }
    }

    @Override
    public void onError(String error) {
        LogUtil.error("peer connection error: " + error);
    }

    @Override
    public void onIceCandidate(String type, String mid) {
        LogUtil.info("remote " + type + " track, mid:" + mid);
    }

    @Override
    public void onAnswer(String sdp, BigInteger handleId) {
        // An answer is sent to the server as "start" and an offer below as "publish", each tagged
        // with its handle id.
        sendJsep("start", "answer", sdp, handleId);
    }

    @Override
    public void onOffer(String sdp, BigInteger handleId) {
        sendJsep("publish", "offer", sdp, handleId);
    }

    @Override
    public void onFailed(long handleId) {
        // Failures and disconnections are only logged, and the handle stays registered.
        LogUtil.error(describe(handleId) + " failed");
    }

    @Override
    public void onDisconnected(long handleId) {
        LogUtil.info(describe(handleId) + " disconnected");
    }

    @Override
    public void onConnected(long handleId) {
        LogUtil.info(describe(handleId) + " connected");
    }

    @Override
    public void onHandleReady(BigInteger handleId) {
        LogUtil.debug("handle ready: " + handleId);
    }
}
