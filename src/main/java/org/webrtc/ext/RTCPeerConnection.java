/*
 * Wraps a native WebRTC client behind a Java API whose native calls all run on one dedicated
 * HandlerThread. The constructor starts that thread and posts creation of the native client
 * handle. Later methods post work that reads the handle, so it runs after creation, in posting
 * order. Public methods first check a caller-side set of created peer connection types and a
 * destroyed flag, then queue the native call, and return whether it was queued, not whether it
 * succeeded. Native results come back through internal Callback and Observer wrappers that re-post
 * onto the same handler before reaching the caller's listener.
 */
package org.webrtc.ext;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.ContextUtils;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class RTCPeerConnection {

  public static final String TAG = "RTCPeerConnection";
  /**
   * While false, logMessage prints nothing, although each call site still builds its message
   * string.
   */
  private static final boolean VERBOSE = false;

  /**
   * Each value is a key in mPeerConnectionSets and the type argument to native calls, so at most
   * one open connection exists per value.
   */
  public interface Types {
    int PC_PUBLISHER_TYPE = 1;
    int PC_SUBSCRIBER_TYPE = 2;
  }

  /**
   * One-shot listener for createOffer, createAnswer and setRemoteSDP; each method gives native
   * code its own Observer, which forwards code and message to this one on the handler thread.
   */
  public interface Observer {
    int CREATE_OFFER_FAIL = 100;
    int CREATE_ANSWER_FAIL = 200;
    int SET_LOCAL_SDP_FAIL = 300;
    int SET_REMOTE_SDP_FAIL = 400;

    // No error occur.
    int SUCC = 0;

    /**
     * Called on event.
     * @param code One of error code, such as {@link #CREATE_OFFER_FAIL}, {@link #SUCC}.
     * @param message Event message.
     */
    void onEvent(int code, String message);
  }

  public interface SignalingState {
    int STABLE = 0;
    int HAVE_LOCAL_OFFER = 1;
    int HAVE_LOCAL_PRANSWER = 2;
    int HAVE_REMOTE_OFFER = 3;
    int HAVE_REMOTE_PRANSWER = 4;
    int CLOSED = 5;
  }

  public interface IceConnectionState {
    int NEW = 0;
    int CHECKING = 1;
    int CONNECTED = 2;
    int COMPLETED = 3;
    int FAILED = 4;
    int DISCONNECTED = 5;
    int CLOSED = 6;
  }

  public interface PeerConnectionState {
    int NEW = 0;
    int CONNECTING = 1;
    int CONNECTED = 2;
    int DISCONNECTED = 3;
    int FAILED = 4;
    int CLOSED = 5;
  }

  /**
   * Only toString reaches native code, as the config string; sendAudio=1 becomes "sendAudio=1", so
   * any new field must also be added to toString.
   */
  public static final class PeerConnectionConfig {
    public int sendAudio;

    @Override
    public String toString() {
      return "sendAudio=" + sendAudio;
    }
  }

  /**
   * Event listener for one peer connection; the wrapper built in createPeerConnection drops events
   * after destroy() and runs the rest on the handler thread.
   */
  public interface Callback {
    int EVENT_SIGNALING_CHANGED = 1;
    int EVENT_ICE_CONN_CHANGED = 2;
    int EVENT_PC_CONN_CHANGED = 3;
    int EVENT_ON_TRACK = 4;
    int EVENT_ON_STATS = 5;
    int EVENT_RUNTIME_ERROR = 10;

    /**
     * Called on event.
     * @param code Event code, such as {@link #EVENT_ICE_CONN_CHANGED}.
     */
    void onCallback(int code, int type, String message);
  }

  /**
   * Passed to native code through toString, so OFFER_TYPE is sent as "type=1" and ANSWER_TYPE as
   * "type=0".
   */
  public static final class RemoteSDPConfig {
    // SDP type
    public static final int ANSWER_TYPE = 0;
    public static final int OFFER_TYPE = 1;

    public int type; // SDP type, with ANSWER_TYPE or OFFER_TYPE.

    @Override
    public String toString() {
      return "type=" + type;
    }
  }

  /**
   * Carries no settings; createOffer sends its empty toString result to native code as the config.
   */
  public static final class CreateOfferConfig {
    @Override
    public String toString() {
      return "";
    }
  }

  public static final class CreateAnswerConfig {
    @Override
    public String toString() {
      return "";
    }
  }

  /**
   * Set on the caller's thread by setAudioDeviceModule, but read, and built if null, on the
   * handler thread in createFactory, and cleared there by destroy's task.
   */
  private AudioDeviceModule audioDeviceModule;
  /**
   * The single thread that runs every instance-level native call, which keeps uses of nativeClient
   * in order.
   */
  private final HandlerThread thread = new HandlerThread("RTCPeerConnectionThread");
  final private Handler handler;
  /**
   * Volatile so the handler thread and native callbacks see destroy() at once.
   */
  private volatile boolean mDestroyed;
  /**
   * Written only on the handler thread: set by the constructor's task and reset to zero after
   * deletion.
   */
  private long nativeClient;
  /**
   * Updated right away on the calling thread, before the matching native task runs, so later calls
   * for a type pass the check while its creation is still queued.
   */
  private Set<Integer> mPeerConnectionSets = new HashSet<>();

  static void logMessage(String message) {
    if (VERBOSE) {
      Log.d(TAG, message);
    }
  }

  public RTCPeerConnection() {
    this.thread.start();
    this.handler = new Handler(this.thread.getLooper());
    mDestroyed = false;

    // Creation is posted, so nativeClient stays zero until this task runs; because the Handler
    // runs tasks in posting order, every later posted task sees the handle.
    this.handler.post(() -> {
      this.nativeClient = nativeCreateClient();
      logMessage("nativeCreateClient, nativeClient:" + nativeClient);
    });
  }

  public void post(Runnable runnable) {
    if (mDestroyed) {
      logMessage("post runnable, already called destroy() !");
      return;
    }

    // Runs inline when already on the handler thread, so a task running there can post without
    // waiting for the queue; after destroy() the runnable is dropped silently.
    if (Looper.myLooper() == thread.getLooper()) {
      runnable.run();
    } else {
      this.handler.post(runnable);
    }
  }

  /**
   * Create factory for PeerConnection.
   */
  public boolean createFactory(String fieldTrials, String config) {
    if (mDestroyed) {
      return false;
    }

    // Runs after the posted client creation. If setAudioDeviceModule supplied no module, a Java
    // one is built from the application context. release() is called as soon as its pointer has
    // been handed to the native factory. The true result only means the task was queued.
    this.handler.post(() -> {
      logMessage("nativeCreatePeerConnectionFactory, nativeClient:" + nativeClient + ",adm:" + audioDeviceModule);

      if (this.audioDeviceModule == null) {
        this.audioDeviceModule =
            JavaAudioDeviceModule.builder(ContextUtils.getApplicationContext())
                .createAudioDeviceModule();
      }

      nativeCreatePeerConnectionFactory(
          this.nativeClient, this.audioDeviceModule.getNativeAudioDeviceModulePointer(), fieldTrials, config);

      if (this.audioDeviceModule != null) {
        this.audioDeviceModule.release();
      }
    });

    return true;
  }

  /**
   * Destroy the client and release all resources it holds.
   */
  public void destroy() {
    if (mDestroyed) {
      logMessage("destroy, already called!");
      return;
    }

    // Set first so that public calls made from now on return false and native callback events are
    // dropped.
    mDestroyed = true;

    mPeerConnectionSets.clear();
    // Posted rather than run directly, so native calls already queued still get a valid handle
    // before the client is deleted and nativeClient is zeroed.
    this.handler.post(() -> {
      nativeReleaseLogSink();

      logMessage("nativeDeleteClient, nativeClient:" + nativeClient);
      nativeDeleteClient(this.nativeClient);
      nativeClient = 0;
      this.audioDeviceModule = null;
    });

    // quitSafely lets tasks already due run, including the deletion above, then stops the looper;
    // later posts are not run.
    this.thread.quitSafely();
  }

  /**
   * Takes effect only if called before the createFactory task runs; otherwise createFactory builds
   * its own module.
   */
  public void setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
    this.audioDeviceModule = audioDeviceModule;
  }

  public boolean isDestroy() {
    return mDestroyed;
  }

  /**
   * Create peer connection by type.
   * @param type PC_PUBLISHER_TYPE or PC_SUBSCRIBER_TYPE.
   * @param config The config of peer connection.
   * @param callback The callback for PeerConnection events.
   */
  public boolean createPeerConnection(int type, PeerConnectionConfig config, Callback callback) {
    // A duplicate type returns false; this check runs before the destroyed check.
    if (this.mPeerConnectionSets.contains(type)) {
      logMessage("createPeerConnection, type:" + type + " already create!");
      return false;
    }

    if (mDestroyed) {
      return false;
    }
    this.mPeerConnectionSets.add(type);

    this.handler.post(() -> {
      logMessage("nativeCreatePeerConnection, nativeClient:" + nativeClient + " type:" + type + " config:" + config);
      // config must be non-null, since toString is called on the handler thread.
      nativeCreatePeerConnection(nativeClient, type, config.toString(), new Callback() {
        @Override
        public void onCallback(int code, int type, String message) {
          // Events after destroy() are discarded; the rest are re-posted so the caller's callback
          // runs on the handler thread, and a null callback is ignored.
          if (mDestroyed) {
            return;
          }

          handler.post(() -> {
            if (callback != null) {
              callback.onCallback(code, type, message);
            }
          });
        }
      });
    });
    return true;
  }

  public boolean closePeerConnection(int type) {
    if (!this.mPeerConnectionSets.contains(type)) {
      logMessage("closePeerConnection, type:" + type + " not found!");
      return false;
    }

    if (mDestroyed) {
      return false;
    }
    // Removing the type here lets createPeerConnection make the same type again; that creation is
    // queued behind this close.
    this.mPeerConnectionSets.remove(type);

    this.handler.post(() -> {
      logMessage("nativeClosePeerConnection, nativeClient:" + nativeClient + " type:" + type);
      nativeClosePeerConnection(nativeClient, type);
    });

    return true;
  }

  /**
   * Create offer SDP.
   * @param type The type returned in PeerConnection callback.
   * @param config The config for SDP.
   * @param observer The callback for create the offer operation, maybe succ or error.
   */
  public boolean createOffer(int type, CreateOfferConfig config, final Observer observer) {
    // The type must have been created and not closed; otherwise false is returned and nothing is
    // queued.
    if (!this.mPeerConnectionSets.contains(type)) {
      logMessage("nativeSetRemoteSDP, type:" + type + " error!");
      return false;
    }

    if (mDestroyed) {
      return false;
    }

    this.handler.post(() -> {
      logMessage("nativeCreateOffer, nativeClient:" + nativeClient + " type:" + type + " config:" + config.toString());
      // The caller's observer may be null; the result is re-posted and delivered on the handler
      // thread.
      nativeCreateOffer(nativeClient, type, config.toString(), new Observer() {
        @Override
        public void onEvent(int code, String message) {
          handler.post(() -> {
            if (observer != null) {
              observer.onEvent(code, message);
            }
          });
        }
      });
    });
    return true;
  }

  /**
   * Create answer SDP.
   * @param type The type returned in PeerConnection callback.
   * @param config The config for SDP.
   * @param observer The callback for create the answer operation, maybe succ or error.
   */
  public boolean createAnswer(int type, CreateAnswerConfig config, final Observer observer) {
    if (!this.mPeerConnectionSets.contains(type)) {
      logMessage("nativeSetRemoteSDP, type:" + type + " error!");
      return false;
    }

    if (mDestroyed) {
      return false;
    }

    this.handler.post(() -> {
      logMessage("nativeCreateAnswer, nativeClient:" + nativeClient + " type:" + type + " config:" + config);
      nativeCreateAnswer(nativeClient, type, config.toString(), new Observer() {
        @Override
        public void onEvent(int code, String message) {
          handler.post(() -> {
            if (observer != null) {
              observer.onEvent(code, message);
            }
          });
        }
      });
    });
    return true;
  }

  /**
   * Set the remote SDP.
   * @param type The type returned in PeerConnection callback.
   * @param config The config for SDP.
   * @param sdp The content of SDP.
   * @param observer The callback for set remote SDP operation, maybe succ or error.
   */
  public boolean setRemoteSDP(int type, RemoteSDPConfig config, String sdp, final Observer observer) {
    if (!this.mPeerConnectionSets.contains(type)) {
      logMessage("nativeSetRemoteSDP, type:" + type + " error!");
      return false;
    }

    if (mDestroyed) {
      return false;
    }

    this.handler.post(() -> {
      logMessage("nativeSetRemoteSDP, nativeClient:" + nativeClient + " type:" + type + " SDP:" + sdp);
      // The SDP text is sent unchanged; only config.toString() describes whether it is an offer or
      // an answer.
      nativeSetRemoteSDP(nativeClient, type, config.toString(), sdp, new Observer() {
        @Override
        public void onEvent(int code, String message) {
          handler.post(() -> {
            if (observer != null) {
              observer.onEvent(code, message);
            }
          });
        }
      });
    });
    return true;
  }

  public boolean setAudioEnable(int type, boolean enable) {
    if (!this.mPeerConnectionSets.contains(type)) {
      logMessage("nativeSetAudioEnable, type:" + type + " error!");
      return false;
    }

    // Mute the microphone of the ADM when audio is disabled.
    if (this.audioDeviceModule != null) {
      // Runs at once on the caller's thread, before the destroyed check, so the microphone mute
      // changes even when the method then returns false.
      this.audioDeviceModule.setMicrophoneMute(!enable);
    }

    if (mDestroyed) {
      return false;
    }

    this.handler.post(() -> {
      logMessage("nativeSetAudioEnable, nativeClient:" + nativeClient + " type:" + type + ", enable:" + enable);
      // The flag reaches native code as 1 for enabled and 0 for disabled.
      nativeSetAudioEnable(nativeClient, type, enable ? 1 : 0);
    });
    return true;
  }

  public boolean setAudioVolume(int type, String mid, int volume) {
    if (!this.mPeerConnectionSets.contains(type)) {
      logMessage("nativeSetAudioVolume, type:" + type + " error!");
      return false;
    }

    if (mDestroyed) {
      return false;
    }

    this.handler.post(() -> {
      logMessage("nativeSetAudioVolume, nativeClient:" + nativeClient + " type:" + type + " mid:" + mid);
      // mid and volume go to native code unchanged; no range check is made here.
      nativeSetAudioVolume(nativeClient, type, mid, volume);
    });
    return true;
  }

  public boolean getStats(int type) {
    if (!this.mPeerConnectionSets.contains(type)) {
      logMessage("getStats, type:" + type + " error!");
      return false;
    }

    if (mDestroyed) {
      return false;
    }

    this.handler.post(() -> {
      logMessage("nativeGetStats, nativeClient:" + nativeClient + " type:" + type);
      // This method returns only whether the request was queued; it hands back no statistics.
      nativeGetStats(nativeClient, type);
    });

    return true;
  }

  /**
   * Set the format and directory of the RTC log; only applied when logFileMaxByte is positive.
   *
   * @param path the folder to save the log.
   * @param logprefix the prefix of the log.
   */
  public static void setWriteLocalFile(String path, String logprefix, int severity, int clearOld, int logFileMaxByte) {
    // Static and independent of any instance; zero or negative logFileMaxByte is ignored without
    // notice.
    if (logFileMaxByte > 0) {
      nativeSetLogSinkConfig(path, logprefix, severity, clearOld, logFileMaxByte);
    }
  }

  /**
   * The alwayskeep argument receives the clearOld value from setWriteLocalFile.
   */
  private static native void nativeSetLogSinkConfig(String path, String logPrefix, int severity,int alwayskeep, int logFileMaxByte);
  private static native void nativeReleaseLogSink();

  private static native long nativeCreateClient();
  private static native void nativeDeleteClient(long pointer);
  private static native int nativeCreatePeerConnectionFactory(
      long pointer, long adm, String fieldTrials, String config);
  private static native int nativeCreatePeerConnection(
      long pointer, int type, String config, Callback callback);
  private static native int nativeClosePeerConnection(long pointer, int type);
  private static native int nativeCreateOffer(
      long pointer, int type, String config, Observer observer);
  private static native int nativeCreateAnswer(
      long pointer, int type, String config, Observer observer);
  private static native int nativeSetRemoteSDP(
      long pointer, int type, String config, String sdp, Observer observer);
  private static native int nativeSetAudioEnable(long pointer,int type, int enabled);
  private static native int nativeSetAudioVolume(long pointer,int type, String mid, int volume);
  private static native int nativeGetStats(long pointer, int type);

  /**
   * Turns newline-separated lines of comma-separated key:value items into JSON. For example,
   * "a:1,b:2\nc:3" gives {"data":[{"a":"1","b":"2"},{"c":"3"}]}, and every value stays a string.
   * An empty input returns an empty object.
   */
  public static JSONObject parseStatsString(String statsStr) {
    JSONObject statsObj = new JSONObject();
    if (TextUtils.isEmpty(statsStr)) {
      return statsObj;
    }
    // split drops trailing empty strings, so "\n" yields an empty array and a trailing newline
    // adds no empty object.
    String[] typeList = statsStr.split("\n");
    if ((typeList == null) || (typeList.length == 0)) {
      return statsObj;
    }
    JSONArray dataArray = new JSONArray();

    try {
      for (int i = 0; i < typeList.length; i++) {
        String type = typeList[i];
        // An empty line ends parsing of all remaining lines, not just this one.
        if (TextUtils.isEmpty(type)) {
          break;
        }
        JSONObject data = new JSONObject();
        String[] values = type.split(",");
        if ((values == null) || (values.length == 0)) {
          break;
        }
        for (int j = 0; j < values.length; j++) {
          String item = values[j];
          if (TextUtils.isEmpty(item)) {
            break;
          }
          String[] keys = item.split(":");
          // An empty item, or one without exactly one colon such as "t:1:2", stops the rest of
          // this line, but pairs already read are still added; "a:1,b" gives {"a":"1"}.
          if (keys.length != 2) {
            break;
          }
          // A repeated key within one line overwrites the earlier value.
          data.put(keys[0], keys[1]);
        }
        dataArray.put(data);
      }
      statsObj.put("data", dataArray);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return statsObj;
  }
}
