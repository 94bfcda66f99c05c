/*
 * Wraps one RTCPeerConnection native object that hosts several peer connections, one per handle
 * id, each tracked as a PeerConnectionHandle in a concurrent map. init must run first: it stores
 * the Options, creates the native wrapper, builds field-trial text and a Java audio device module,
 * and creates the factory. Publisher handles are created on the caller's thread, while offers,
 * subscriber handles, removal and enabling are posted as tasks through peerConnection.post. Native
 * results come back through SdpObserver (offer, answer, remote SDP) and PcObserver (ICE state,
 * tracks, stats, runtime errors), which forward them to the PeerEventListener. The isShutdown and
 * isError flags gate most entry points and callbacks.
 */
package com.baidu.rtc;

import android.content.Context;

import com.baidu.rtc.utils.EventReporter;
import com.baidu.rtc.utils.LogUtil;
import com.baidu.rtc.utils.StatsCollector;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.ext.RTCPeerConnection;

/**
 * 对WebRTC的封装，调用WebRTC接口进行通话的建立，内部进行音频设置及SDP的修改
 */
public class PeerConnectionClient {
    /**
     * The single native wrapper shared by every handle. It is created in init and destroyed in
     * destroy, and several methods dereference it without a null check, so init has to be called
     * before them.
     */
    RTCPeerConnection peerConnection;
    private Context context;
    private Options options;
    PeerEventListener eventListener;
    private boolean audioEnabled;
    /**
     * Cleared by init and by factory creation. While true, createHandle refuses to build handles,
     * setRemoteSdp only logs, and stats timers are not started.
     */
    boolean isError;
    /**
     * Set only by destroy. After that, reportError, setRemoteSdp, createSubscriberPeerConnection
     * and setEnabledAsync return early, onTrack ignores tracks, and each running stats timer
     * cancels itself on its next tick.
     */
    private boolean isShutdown = false;
    /**
     * Read only inside createHandle to decide whether a new handle starts polling stats, so
     * changing it later does not affect handles that already exist.
     */
    private boolean subscriberFlag = false;
    private boolean publisherFlag = false;
    /**
     * Read only when the audio device module is built during init, so setSampleRate and
     * setChannelCount must be called before init to take effect.
     */
    private int sampleRate = 48000;
    /**
     * Any value above 1 turns on stereo for both input and output in createAudioDeviceModule.
     */
    private int channelCount = 1;
    Map<BigInteger, Integer> handleIdMap = new ConcurrentHashMap<>();

    private static final String TAG = "PCRTCClient";
    /**
     * Connection settings fixed at construction, apart from a few flags that have setters. The
     * client reads them at factory creation, handle creation, audio module setup and SDP
     * rewriting.
     */
    public static class Options {
        public final boolean useOpus;
        public final int codecType;
        public final String serverUrl;
        public boolean enableAec = false;
        public boolean enableAgc = false;
        public boolean enableNs = false;
        public final boolean useHwAec;
        public final boolean useHwNs;
        public final boolean useTcp;
        public final boolean useRtx;
        public final boolean enableFec;
        public final boolean enableSimulcast;
        public final boolean enableBwe;
        public final boolean enableRetransmit;
        public final boolean enableJitter;
        public final int videoWidth;
        public RtcParameterSettings.RtcAudioBitrateMode bitrateMode;
        public RtcParameterSettings.RtcAudioChannel audioChannel;
        public final int audioSource;
        public boolean enableDtx = true;
        public boolean hasOverride;
        private boolean muted = false;
        public final int audioRate;
        public final int playoutDelay;
        public final int opusComplexity;
        public final int audioContentType;
        public final int detectionMode;



        /**
         * The bitrateModeCBR argument is stored as bitrateMode. setRemoteSdp compares it against
         * RTC_AUDIO_BITRATE_CBR to decide whether the SDP is rewritten for constant bitrate.
         */
        public Options(boolean useOpus, int codecType,
                       String serverUrl,
                       boolean useHwAec,
                       boolean useHwNs,
                       boolean useTcp,
                       boolean useRtx,
                       boolean enableFec,
                       boolean enableSimulcast,
                       boolean enableBwe,
                       boolean enableRetransmit,
                       boolean enableJitter,
                       int videoWidth,
                       RtcParameterSettings.RtcAudioBitrateMode bitrateModeCBR,
                       RtcParameterSettings.RtcAudioChannel audioChannel,
                       int audioSource,
                       int audioRate,
                       int playoutDelay,
                       int opusComplexity,
                       int audioContentType,
                       int detectionMode) {
            this.useOpus = useOpus;
            this.codecType = codecType;
            this.serverUrl = serverUrl;
            this.useHwAec = useHwAec;
            this.useHwNs = useHwNs;
            this.useTcp = useTcp;
            this.useRtx = useRtx;
            this.enableFec = enableFec;
            this.enableSimulcast = enableSimulcast;
            this.enableBwe = enableBwe;
            this.enableRetransmit = enableRetransmit;
            this.enableJitter = enableJitter;
            this.videoWidth = videoWidth;
            this.bitrateMode = bitrateModeCBR;
            this.audioChannel = audioChannel;
            this.audioSource = audioSource;
            this.audioRate = audioRate;
            this.playoutDelay = playoutDelay;
            this.opusComplexity = opusComplexity;
            this.audioContentType = audioContentType;
            this.detectionMode = detectionMode;
        }

        /**
         * muted is read only in createPeerConnectionFactory, so it has to be set before init.
         */
        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        public void setHasOverride(boolean hasOverride) {
            this.hasOverride = hasOverride;
        }

        public void setEnableDtx(boolean enableDtx) {
            this.enableDtx = enableDtx;
        }
    }
    /**
     * Maps each handle id to its handle. Entries are added in createHandle and looked up by every
     * per-handle method. An unknown id makes those methods return null, 0, an empty list, or do
     * nothing.
     */
    ConcurrentHashMap<BigInteger, PeerConnectionHandle> peerConnections = new ConcurrentHashMap<>();

    /**
     * The constructor is private, so instances come only from newInstance.
     */
    private PeerConnectionClient() {
    }

    /**
     * Returns null without registering anything when the native wrapper is missing or isError is
     * set. Otherwise the numeric type, 1 for a publisher and 2 for a subscriber, is stored on the
     * handle and selects the native connection in later calls such as setRemoteSDP, getStats and
     * setAudioVolume.
     */
    PeerConnectionHandle createHandle(BigInteger handleId, boolean isPublisher) {
        if (peerConnection == null || isError) {
            Logging.e(TAG, "Peerconnection factory is not created");
            return null;
        }
        int type = RTCPeerConnection.Types.PC_SUBSCRIBER_TYPE;
        if (isPublisher) {
            type = RTCPeerConnection.Types.PC_PUBLISHER_TYPE;
        }

        final PeerConnectionHandle pc = new PeerConnectionHandle();
        pc.handleId = handleId;
        pc.pcObserver = new PcObserver(pc);
        // The second argument picks what each observer handles in SdpObserver.onEvent: 1 means
        // offer, 2 means answer and 3 means setting the remote SDP.
        pc.answerObserver = new SdpObserver(pc, 2);
        pc.offerObserver = new SdpObserver(pc, 1);
        pc.remoteSdpObserver = new SdpObserver(pc, 3);
        pc.type = type;
        pc.options = options;

        // The handle must be in the map before enableStatsEvents runs below, because that method
        // finds the handle by id. Without it, the stats timer would never start.
        peerConnections.put(handleId, pc);
        LogUtil.debug("add PeerConnection Map, handleId:" + handleId);

        //call createPeerConnection
        RTCPeerConnection.PeerConnectionConfig peerConnectionConfig =
                new RTCPeerConnection.PeerConnectionConfig();
        // Only publisher connections ask the native layer to send audio. Subscribers keep the
        // config's default value.
        if (isPublisher) {
            peerConnectionConfig.sendAudio = 1;
        }
        peerConnection.createPeerConnection(type, peerConnectionConfig, pc.pcObserver);
        Logging.d(TAG, "Peer connection created.");

        if (isPublisher) {
            LogUtil.info("PUBLISHER createPeerConnection,  succ");
        } else {
            LogUtil.info("SUBSCRIBER createPeerConnection, succ");
        }
        // The periodMs argument of 0 is ignored by enableStatsEvents. For example, a publisher
        // handle created while publisherFlag is true starts its PcObserver timer here.
        enableStatsEvents(isPublisher ? publisherFlag : subscriberFlag, 0, handleId);
        return pc;
    }

    private boolean debugLogging = false;
    JavaAudioDeviceModule audioDeviceModule = null;

    /**
     * Builds the field-trial string by appending a "Name/Value/" entry for each option that is
     * enabled or not negative. For example, with enableJitter false, playoutDelay 100,
     * opusComplexity -1 and detectionMode 0, the result is
     * "BRTC.Playout.Delay.AudioOnly/100/BRTC.Network.Detection.Mode/0/".
     */
    private void createPeerConnectionFactory(
            Context context) {
        Logging.d(TAG, "Create peer connection factory. Use video: " + false);
        isError = false;
        this.context = context;

        String fieldTrials = "";
        if (this.options.enableJitter) {
            fieldTrials += "BRTC.Jitter.Retransmission/Enabled/";
        }
        if (options.playoutDelay >= 0) {
            fieldTrials += "BRTC.Playout.Delay.AudioOnly/" + options.playoutDelay + "/";
        }
        if (options.opusComplexity >= 0) {
            fieldTrials += "BRTC.Opus.Complexity/" + options.opusComplexity + "/";
        }
        if (options.detectionMode >= 0) {
            fieldTrials += "BRTC.Network.Detection.Mode/" + options.detectionMode + "/";
        }

        // createAudioDeviceModule returns null if the builder throws, and in that case null is
        // what gets set on the wrapper. The module is attached before createFactory runs.
        audioDeviceModule = (JavaAudioDeviceModule) createAudioDeviceModule();

        peerConnection.
                setAudioDeviceModule(audioDeviceModule);

        // When options.muted is true, the factory receives "disableEncryption=1"; otherwise it
        // receives "disableEncryption=0".
        boolean factoryCreated = peerConnection.createFactory(fieldTrials,
                "disableEncryption=" + (options.muted ? "1" : "0"));
        Logging.d(TAG, "Peer connection factory created.");
        // Native logging shows errors only, unless setDebugLogging(true) was called before init.
        // In that case it switches to info level and adds thread ids and timestamps.
        Logging.Severity sev = Logging.Severity.LS_ERROR;
        if (debugLogging) {
            sev = Logging.Severity.LS_INFO;
            Logging.enableLogThreads();
            Logging.enableLogTimeStamps();
        }
        Logging.enableLogToDebugOutput(sev);

        // The factory result is only logged here.
        if (factoryCreated) {
            LogUtil.debug("createPeerConnectionFactoryInternal,  succ");
        } else {
            LogUtil.debug("createPeerConnectionFactoryInternal,  fail");
        }
    }

    /**
     * Logs the message immediately. After shutdown it stops there; otherwise it posts a
     * ReportErrorTask to the native wrapper's queue.
     */
    private void reportError(final String errorMessage) {
        Logging.e(TAG, "Peerconnection error: " + errorMessage);
        if (isShutdown) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }
        peerConnection.post(new ReportErrorTask(this, errorMessage));
    }

    /**
     * When enabling, it restarts the handle's timer only if the handle exists and isError is
     * false. When disabling, it stops the timer if the handle exists.
     */
    private void enableStatsEvents(boolean enable, int periodMs, BigInteger handleId) {
        PeerConnectionHandle pc = peerConnections.get(handleId);
        LogUtil.debug("enableStatsEvents, enable:" + enable +
                " handleId:" + handleId);
        if (enable) {
            if (pc != null && !isError) {
                pc.pcObserver.startTimer();
            } else {
                LogUtil.debug("enableStatsEvents, fail enable:" + enable +
                        " handleId:" + handleId);
            }
        } else {
            if (pc != null) {
                pc.pcObserver.stopTimer();
            }
        }
    }

    /**
     * Each call returns a new, independent client. No instance is shared.
     */
    public static synchronized PeerConnectionClient newInstance() {
        return new PeerConnectionClient();
    }

    /**
     * 获取指定handle 的统计指标状态
     */
    public int getStatValue(BigInteger handleId, String item) {
        // Returns 0 for an unknown handle, which the caller cannot tell apart from a real stat
        // value of 0.
        if (peerConnections.get(handleId) != null) {
            return peerConnections.get(handleId).pcObserver.getStat(item);
        }
        return 0;
    }

    /**
     * 销毁所有handle 连接及资源，不可复用
     */
    public void destroy() {

        // Stops every handle's stats timer first, then marks shutdown, then destroys the native
        // wrapper. Any exception is only logged, so destroy never throws. The handle map is not
        // cleared.
        try {
            int length = peerConnections.size();
            for (int i = 0; i < length; i++) {
                PcObserver observer = peerConnections.values().toArray(new PeerConnectionHandle[0])[i].pcObserver;
                observer.stopTimer();
            }
            // Setting this flag makes any timer tick or posted-work guard that runs after this
            // point back off.
            isShutdown = true;
            peerConnection.destroy();
            LogUtil.debug("RTCPeerConnection destroy!");
        } catch (Exception e) {
            Logging.d(TAG, "pc close exception:" + e.getMessage());
        }
    }


    /**
     * This only takes effect if called before init, since it is read when the audio module is
     * built.
     */
    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }


    /**
     * The order matters. Options and listener are stored first, because
     * createPeerConnectionFactory and the audio module read options while the native wrapper is
     * being set up.
     */
    public void init(final Context appContext,
                     final PeerConnectionClient.Options peerConnectionParameters,
                     final PeerEventListener events) {
        this.options = peerConnectionParameters;
        this.eventListener = events;
        context = null;
        this.isError = false;

        // Audio starts enabled. The state is pushed to the publisher connection each time an
        // offer is created successfully.
        audioEnabled = true;
        LogUtil.info("createPeerConnectionFactory,  start");
        peerConnection = new RTCPeerConnection();
        createPeerConnectionFactory(appContext);
    }


    /**
     * Does nothing before init or after the wrapper is destroyed. Otherwise the offer work runs
     * later as a posted StartOfferTask.
     */
    public void startOffer(BigInteger handleId) {
        if (peerConnection == null) {
            return;
        }

        if (peerConnection.isDestroy()) {
            return;
        }
        peerConnection.post(new StartOfferTask(this, handleId));
    }

    /**
     * The handle's type, 1 or 2, selects which native connection receives the volume change for
     * the given stream id.
     */
    public void setAudioVolume(BigInteger handleId, String streamid, int volume) {
        PeerConnectionHandle handle = peerConnections.get(handleId);
        if (handle == null) {
            return;
        }
        if (peerConnection == null) {
            return;
        }
        peerConnection.setAudioVolume(handle.type, streamid, volume);
    }

    /**
     * Always targets native connection type 1, the publisher. The state is stored even when the
     * native call fails, and onCreateOffer applies the stored value again after the next
     * successful offer.
     */
    public void setAudioEnabled(final boolean audioState) {
        if (peerConnection.isDestroy()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        if (!peerConnection.setAudioEnable(RTCPeerConnection.Types.PC_PUBLISHER_TYPE, audioState)) {
            Logging.w(TAG, "mRtcPeerConnection.setAudioEnable fail!");
        }
        audioEnabled = audioState;
    }

    /**
     * Call this before handles are created; it only affects handles created afterwards.
     */
    public void setStreamFlags(boolean subscriberFlag, boolean publisherFlag) {
        this.subscriberFlag = subscriberFlag;
        this.publisherFlag = publisherFlag;
    }

    /**
     * Builds the audio module from the current sampleRate, channelCount, options and context.
     * Record and playback errors are routed to handlers that hold this client. Any builder
     * exception is logged and null is returned.
     */
    AudioDeviceModule createAudioDeviceModule() {
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new AudioRecordErrorHandler(this);
        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new AudioTrackErrorHandler(this);
        AudioDeviceModule audioDevice = null;
        try {
            audioDevice = JavaAudioDeviceModule.builder(context)
                    .setUseHardwareAcousticEchoCanceler(options.useHwAec)
                    .setUseHardwareNoiseSuppressor(options.useHwNs)
                    .setAudioRecordErrorCallback(audioRecordErrorCallback)
                    .setAudioTrackErrorCallback(audioTrackErrorCallback)
                    .setSampleRate(sampleRate)
                    .setUseStereoInput(channelCount > 1)
                    .setUseStereoOutput(channelCount > 1)
                    .setAudioSource(options.audioSource)
                    .setAudioContentType(options.audioContentType)
                    .createAudioDeviceModule();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("PCRTCClient-createJavaAudioDevice,  fail, msg:" + e.getMessage());
        }

        if (audioDevice != null) {
            LogUtil.info("PCRTCClient-createJavaAudioDevice,  succ");
        }
        return audioDevice;
    }

    /**
     * This only takes effect if called before init, since it is read when the audio module is
     * built.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Does nothing once the wrapper is destroyed. Otherwise removal happens later in a posted
     * RemoveHandleTask.
     */
    public void removeHandle(BigInteger handleId) {
        if (peerConnection.isDestroy()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        peerConnection.post(new RemoveHandleTask(this, handleId));
    }

    /**
     * Rewrites the SDP through SdpUtils.modifySdp before applying it, so the native connection and
     * EventReporter both receive the modified text rather than the original.
     */
    public void setRemoteSdp(final BigInteger handleId, final String sdp) {
        if (isShutdown) {
            Logging.w(TAG, "PeerConnectionClient is already shutdown");
            return;
        }
        // The CBR flag, video width and stereo flag are taken from the options, with stereo true
        // only for RTC_AUDIO_STEREO.
        SdpUtils.SdpParams sdpParams = new SdpUtils.SdpParams();
        sdpParams.cbr =
                options.bitrateMode == RtcParameterSettings.RtcAudioBitrateMode.RTC_AUDIO_BITRATE_CBR;
        sdpParams.videoWidth = options.videoWidth;
        sdpParams.stereo = options.audioChannel == RtcParameterSettings.RtcAudioChannel.RTC_AUDIO_STEREO;
        String modifiedSdp = SdpUtils.modifySdp(options.serverUrl, sdp, sdpParams);

        //call PeerConnection setRemoteDescription
        PeerConnectionHandle pc = peerConnections.get(handleId);
        if (pc != null && !isError) {
            RTCPeerConnection.RemoteSDPConfig sdpConfig = new RTCPeerConnection.RemoteSDPConfig();
            // Publisher handles send SDP config type 0 and subscriber handles send 1. The result
            // arrives later through the handle's remoteSdpObserver.
            if (pc.type == RTCPeerConnection.Types.PC_PUBLISHER_TYPE) {
                sdpConfig.type = RTCPeerConnection.RemoteSDPConfig.ANSWER_TYPE;
            } else {
                sdpConfig.type = RTCPeerConnection.RemoteSDPConfig.OFFER_TYPE;
            }
            peerConnection.setRemoteSDP(pc.type, sdpConfig, modifiedSdp, pc.remoteSdpObserver);
            EventReporter.getInstance().reportRemoteSdp(handleId, SdpUtils.parseSdpInfo(modifiedSdp));
            return;
        }
        // An unknown handle or an isError state skips the native call and only logs.
        LogUtil.error("onPublisherRemoteJsep-Executor-run, " +
                "peerConnection is null. or isError=true");
    }

    public void setDebugLogging(boolean isWebRtcDebugLogging) {
        debugLogging = isWebRtcDebugLogging;
    }

    /**
     * There are three instances per handle, one for each kind number. The native layer reports
     * each result through onEvent, where code 0 means success.
     */
    class SdpObserver implements RTCPeerConnection.Observer {

        private int type;
        private PeerConnectionHandle handle;

        public SdpObserver(PeerConnectionHandle handle, int type) {
            this.handle = handle;
            this.type = type;
        }

        @Override
        public void onEvent(int code, String msg) {
            if (type == 1) {
                onCreateOffer(code, msg);
            } else if (type == 2) {
                onCreateAnswer(code, msg);
            } else if (type == 3) {
                onSetRemoteSdp(code, msg);
            }
        }

        /**
         * On failure it reports the error through reportError and EventReporter and does not call
         * the listener. On success the answer SDP goes to onAnswer with this handle's id.
         */
        private void onCreateAnswer(int code, String msg) {
            if (code != SUCC) {
                reportError("createAnswer error: " + msg);
                EventReporter.getInstance().reportError(EventReporter.ErrorType.PEERCONNECTION_CREATE_ERROR);
                LogUtil.warn("onCreateAnswerEvent error code:" + code + ", msg:" + msg);
                return;
            }

            Logging.d(TAG, "createAnswer  description:" + msg);
            eventListener.onAnswer(msg, handle.handleId);
        }

        /**
         * Reapplies the stored audio-enabled state to the publisher connection before handing the
         * offer SDP to the listener.
         */
        private void onCreateOffer(int code, String msg) {
            if (code != SUCC) {
                reportError("createOffer error: " + msg);
                EventReporter.getInstance().reportError(EventReporter.ErrorType.PEERCONNECTION_CREATE_ERROR);
                LogUtil.warn("createOffer error code:" + code + ", msg:" + msg);
                return;
            }
            peerConnection.setAudioEnable(RTCPeerConnection.Types.PC_PUBLISHER_TYPE, audioEnabled);
            eventListener.onOffer(msg, handle.handleId);
            Logging.d(TAG, "createOffer  description:" + msg);
            LogUtil.debug("createOffer succ, description:" + msg);
        }

        /**
         * A successful remote SDP on a subscriber immediately starts createAnswer on native
         * connection 2. This completes the subscriber flow: remote offer, then set, then answer,
         * then onAnswer. A publisher stops after logging.
         */
        private void onSetRemoteSdp(int code, String msg) {
            boolean isPublisher = handle.type == RTCPeerConnection.Types.PC_PUBLISHER_TYPE;
            if (code != SUCC) {
                reportError("setRemoteSDP error: " + msg);
                LogUtil.warn(isPublisher ? "PUBLISHER setRemoteSDP error code:" + code + ", msg:" + msg
                        : "SUBCRIBER setRemoteSDP error code:" + code + ", msg:" + msg);
                EventReporter.getInstance().reportError(EventReporter.ErrorType.PEERCONNECTION_CREATE_ERROR);
                return;
            }
            Logging.d(TAG, "set Remote SDP set succesfully");
            if (isPublisher) {
                LogUtil.warn("PUBLISHER setRemoteSDP succ code:" + code + ", msg:" + msg);
            } else {
                LogUtil.warn("SUBCRIBER setRemoteSDP succ code:" + code + ", msg:" + msg);
                peerConnection.createAnswer(RTCPeerConnection.Types.PC_SUBSCRIBER_TYPE, new RTCPeerConnection.CreateAnswerConfig(),
                        handle.answerObserver);
            }
        }
    }

    /**
     * Unlike the subscriber path, this creates the handle synchronously on the caller's thread. A
     * null return from createHandle is not reported, while an exception is reported and then
     * rethrown.
     */
    public void createPublisherPeerConnection(BigInteger handleId) {
        // options is null only before init, so this rejects calls made before initialization.
        if (options == null) {
            Logging.e(TAG, "Creating peer connection without initializing factory.");
            return;
        }
        if (peerConnection.isDestroy()) {
            Logging.w(TAG, "PeerConnectionHandler is already shutdown");
            return;
        }


        try {
            createHandle(handleId, true);
        } catch (Exception e) {
            e.printStackTrace();
            reportError("Failed to create peer connection: " + e.getMessage());
            LogUtil.error("createPublisherPeerConnection,  fail:" + e.getMessage());
            EventReporter.getInstance().reportError(EventReporter.ErrorType.PEERCONNECTION_CREATE_ERROR);
            throw e;
        }
    }

    /**
     * Creation and remote SDP handling for a subscriber run later in a posted
     * CreateSubscriberTask.
     */
    public void createSubscriberPeerConnection(BigInteger handleId, String sdp) {
        if (isShutdown) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }
        peerConnection.post(new CreateSubscriberTask(this, handleId, sdp));
    }

    public void setEnabledAsync(boolean enabled) {
        if (isShutdown) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }
        peerConnection.post(new SetEnabledTask(this, enabled));
    }

    public PeerConnectionHandle getHandle(BigInteger handleId) {
        return peerConnections.get(handleId);
    }

    public int getStatsCount(BigInteger handleId) {
        if (peerConnections.get(handleId) != null) {
            return peerConnections.get(handleId).pcObserver.getStatsCount();
        }
        return 0;
    }

    /**
     * Returns one entry per mid that onTrack recorded for the handle, each typed "audio". An
     * unknown handle gives an empty list.
     */
    public ArrayList<MediaTrackInfo> getRemoteTracks(BigInteger handleId) {
        ArrayList<MediaTrackInfo> tracks = new ArrayList<>();
        if (peerConnections.get(handleId) != null) {
            for (Map.Entry<String, String> entry : peerConnections.get(handleId).midSsrcMap.entrySet()) {
                MediaTrackInfo track = new MediaTrackInfo();
                track.mid = entry.getKey();
                track.mediaType = "audio";
                tracks.add(track);
            }
        }
        return tracks;
    }

    /**
     * One instance per handle, receiving every native callback for that handle's connection. It
     * also owns the handle's stats timer and StatsCollector.
     */
    public class PcObserver implements RTCPeerConnection.Callback {
        private PeerConnectionHandle handle;
        public PcObserver(PeerConnectionHandle h) {
            handle = h;
        }

        /**
         * These throttled loggers stop the timer, which ticks every 50, and the stats callbacks
         * from flooding the log.
         */
        private LogUtil.ThrottledLogger timerLogLimiter = new LogUtil.ThrottledLogger(3000);
        private LogUtil.ThrottledLogger statsLogLimiter = new LogUtil.ThrottledLogger(3000);

        /**
         * Code 2 fires onConnected, 5 fires onDisconnected and 4 fires onFailed. Code 6 is only
         * logged, and other codes are ignored. The id is passed through BigInteger.longValue,
         * which keeps only its low 64 bits.
         */
        private void onIceConnectionChange(int code, String msg) {
            boolean isPublisher = handle.type == RTCPeerConnection.Types.PC_PUBLISHER_TYPE;
            String logMessage = "PCObserver-onIceConnectionChange, ";
            if (code == RTCPeerConnection.IceConnectionState.CONNECTED) {
                eventListener.onConnected(handle.handleId.longValue());
                if (isPublisher) {
                    logMessage = "PUBLISHER " + logMessage + "connected";
                } else {
                    logMessage = "SUBCRIBER " + logMessage + "connected";
                }
                LogUtil.info(logMessage);
            } else if (code == RTCPeerConnection.IceConnectionState.DISCONNECTED) {
                eventListener.onDisconnected(handle.handleId.longValue());
                if (isPublisher) {
                    logMessage = "PUBLISHER " + logMessage + "dis-connected";
                } else {
                    logMessage = "SUBCRIBER " + logMessage + "dis-connected";
                }
                LogUtil.info(logMessage);
            } else if (code == RTCPeerConnection.IceConnectionState.CLOSED) {
                if (isPublisher) {
                    logMessage = "PUBLISHER " + logMessage + "closed";
                } else {
                    logMessage = "SUBCRIBER " + logMessage + "closed";
                }
                LogUtil.info(logMessage);
            } else if (code == RTCPeerConnection.IceConnectionState.FAILED) {
                eventListener.onFailed(handle.handleId.longValue());
                if (isPublisher) {
                    logMessage = "PUBLISHER " + logMessage + "failed";
                } else {
                    logMessage = "SUBCRIBER " + logMessage + "failed";
                }
                LogUtil.error(logMessage);
            }
        }

        /**
         * Ignores callbacks after shutdown, callbacks with a non-zero code (logged as video), and
         * callbacks on publisher handles. For a subscriber, a message such as
         * {"ssrc":1234,"mid":"1"} stores "1" mapped to "1234" and reports the mid as an audio
         * track.
         */
        private void onTrack(int code, String msg) {
            if (isShutdown) {
                return;
            }
            if (code != 0) {
                Logging.d(TAG, "onTrack  coming  video media type, msg:" + msg);
                return;
            }
            if (handle.type == RTCPeerConnection.Types.PC_PUBLISHER_TYPE) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(msg);
                // A missing ssrc becomes 0 and a missing mid becomes "0". A repeated mid
                // overwrites its earlier ssrc. A JSON parse failure is only printed.
                long ssrc = jsonObject.optLong("ssrc", 0);
                String mid = jsonObject.optString("mid", "0");
                handle.midSsrcMap.put(mid, String.valueOf(ssrc));
                eventListener.onIceCandidate("audio", mid);
                Logging.d(TAG, "onTrack  coming  audio media type, msg:" + msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A runtime error stops this handle's stats polling. Nothing else is done here.
         */
        private void onRuntimeError(int code, String msg) {
            LogUtil.error("onRuntimeError, code:" + code + ", msg:" + msg);
            stopTimer();

        }

        /**
         * Only handles of type 1 or 2 feed the collector. The parsed values are what getStat and
         * getStatsCount later return.
         */
        private void onStats(int code, String msg) {

            statsLogLimiter.log("onStats, code:" + code + ", msg:" + msg);
            if (handle.type == RTCPeerConnection.Types.PC_PUBLISHER_TYPE
                    || handle.type == RTCPeerConnection.Types.PC_SUBSCRIBER_TYPE) {
                JSONObject json = RTCPeerConnection.parseStatsString(msg);
                statsCollector.update(json);
            }
        }

        @Override
        public void onCallback(int id, int code, String msg) {
            Logging.v(TAG, "onCallback  eventId:" + id + ",state:" + code);
            if (id == EVENT_ICE_CONN_CHANGED) {
                onIceConnectionChange(code, msg);
            } else if (id == EVENT_PC_CONN_CHANGED || id == EVENT_SIGNALING_CHANGED) {
                // ignored
            } else if (id == EVENT_ON_STATS) {
                onStats(code, msg);
            } else if (id == EVENT_ON_TRACK) {
                onTrack(code, msg);
            } else if (id == EVENT_RUNTIME_ERROR) {
                onRuntimeError(code, msg);
            }
        }

        /**
         * Replaced or cleared only inside the synchronized startTimer and stopTimer, so concurrent
         * calls never leave two timers running.
         */
        private Timer statsTimer;
        private StatsCollector statsCollector = new StatsCollector();

        public int getStatsCount() {
            return statsCollector.getStatsCount();
        }

        public int getStat(String name) {
            return statsCollector.getStat(name);
        }

        /**
         * Cancels any existing timer first, so calling this repeatedly does not stack polling. The
         * first tick comes after 200 ms and then every 50 ms, each running StatsTimerTask with
         * this observer.
         */
        public synchronized void startTimer() {
            LogUtil.debug("PCObserver, startTimer");
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            statsTimer = new Timer();
            statsTimer.schedule(new StatsTimerTask(this), 200, 50);
        }

        /**
         * Safe to call more than once. When no timer is running it just logs and returns.
         */
        public synchronized void stopTimer() {
            LogUtil.debug("PCObserver, stopTimer");
            if (statsTimer == null) {
                return;
            }
            statsTimer.cancel();
            statsTimer = null;
        }

        /**
         * Each tick asks the native layer for stats on this handle's connection type. The results
         * come back through onCallback, where id 5 routes to onStats. After shutdown the tick
         * cancels its own timer instead.
         */
        final void onTimer() {
            timerLogLimiter.log("PCObserver, onTimer");
            if (isShutdown) {
                LogUtil.debug("PCObserver, onTimer, but recv stop signal!");
                stopTimer();

                return;
            }
            if (peerConnection == null) {
                return;
            }
            peerConnection.getStats(handle.type);
        }
    }
}
