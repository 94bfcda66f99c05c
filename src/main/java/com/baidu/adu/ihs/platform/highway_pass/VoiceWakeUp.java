/*
 * Connects offline wake-word detection, speech recognition and spoken feedback to the Flutter
 * method channel "highway_pass:voice_wake_up". init builds the wakeup and recognizer objects with
 * listeners that receive this Handler, and start then listens for the wake word. When
 * handleMessage gets the wake event, it speaks a greeting and starts recognition half a second
 * later. A finished recognition either sends its JSON to Flutter as voiceRecognizeResult or, on
 * error, speaks an apology. isReady blocks start, stop and release until init has run, and release
 * clears it so init can build everything again.
 */
package com.baidu.adu.ihs.platform.highway_pass;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.aip.asrwakeup3.core.inputstream.InFileStream;
import com.baidu.aip.asrwakeup3.core.mini.AutoCheck;
import com.baidu.aip.asrwakeup3.core.recog.IStatus;
import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;
import com.baidu.aip.asrwakeup3.core.util.AuthUtil;
import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;
import com.baidu.aip.asrwakeup3.uiasr.params.CommonRecogParams;
import com.baidu.aip.asrwakeup3.uiasr.params.OfflineRecogParams;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Being a Handler lets the listeners built in init deliver events as Messages. The implicit
 * no-argument constructor binds it to the Looper of the creating thread.
 */
public class VoiceWakeUp extends Handler implements IStatus {
    protected MyRecognizer myRecognizer;
    protected MyWakeup myWakeup;
    private final Activity mActivity;
    private final MethodChannel mMethodChannel;
    /**
     * Counter appended to utterance ids, giving "voice-wakeup-0", "voice-wakeup-1" and so on.
     */
    private int ttsID = 0;
    private boolean isReady = false;
    /**
     * Supplies the recognition parameters that fetchParams reads from default SharedPreferences.
     */
    private final CommonRecogParams apiParams = new OfflineRecogParams();

    public VoiceWakeUp(Activity activity, BinaryMessenger messenger) {
        mActivity = activity;
        mMethodChannel = new MethodChannel(messenger,
                "highway_pass:voice_wake_up");
    }

    /**
     * Repeated calls do nothing until release resets isReady. The permission request is issued
     * last, after both engines exist.
     */
    public void init() {
        if (isReady) {
            return;
        }

        // Set before the wakeup and recognizer objects are constructed.
        InFileStream.setContext(mActivity);
        RecogWakeupListener wakeupListener = new RecogWakeupListener(this);

        myWakeup = new MyWakeup(mActivity, wakeupListener);
        MessageStatusRecogListener recogListener = new MessageStatusRecogListener(this);
        myRecognizer = new MyRecognizer(mActivity, recogListener);

        Map<String, Object> params = OfflineRecogParams.fetchOfflineParams();
        myRecognizer.loadOfflineEngine(params);

        isReady = true;

        initPermission(mActivity);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Log.i(TAG, "handleMessage: " + msg);
        // The greeting is sent as a flush, which cuts off current speech unless TTS.isPlayCustom
        // turns it into an append.
        if (msg.what == STATUS_WAKEUP_SUCCESS) { // 识别到唤醒词，播放问候语并开始语音识别
            TTS.getInstance(mActivity).speak("我在", TextToSpeech.QUEUE_FLUSH,
                    null, "voice-wakeup-" + ttsID++);
            //delay 0.5 second to wait for the greeting to end, avoiding audio collision
            new Handler(Looper.getMainLooper()).postDelayed(this::startRecognize, 500);
        }
        if (msg.what == STATUS_FINISHED) { // 识别结束
            Log.i(TAG, "识别结束" + msg);
            String str = (String) msg.obj;
            // Example: for "识别结束 原始json：{...}" the marker is found after index 0, and json becomes
            // "{...}"; the brace is kept because only the label length is skipped. A marker at
            // index 0 counts as absent.
            int jsonIndex = str.indexOf("原始json：{");
            String json = null;
            if (jsonIndex > 0) json = str.substring(jsonIndex + "原始json：".length());

            if (json != null) {
                Log.i(TAG, json);
                mMethodChannel.invokeMethod("voiceRecognizeResult", json);
            } else {
                // The apology plays only if "识别错误" appears after index 0 and more than 1500 ms
                // have passed since the previous end message. lastTs starts at 0, so the first
                // error always qualifies. Errors at 10000 and 11000 ms produce a single apology.
                if (str.indexOf("识别错误") > 0 && System.currentTimeMillis() - lastTs > 1500) {
                    TTS.getInstance(mActivity)
                            .speak("抱歉，无法理解您的指令", TextToSpeech.QUEUE_FLUSH, null,
                                    "voice-wakeup-" + ttsID++);
                }
            }
            // Updated on every end message, whether it succeeded or failed, so suppressed errors
            // also push the 1500 ms window forward.
            lastTs = System.currentTimeMillis();
        }
    }

    private long lastTs = 0;

    private void startRecognize() {
        if (!isReady) {
            return;
        }
        Map<String, Object> params = fetchParams();
        // 日志中不输出鉴权密钥
        Map<String, Object> logParams = new HashMap<>(params);
        // Only the logged copy loses the auth entries; params still carries them into the check
        // and the recognizer.
        logParams.remove("key");
        logParams.remove("secret");
        Log.i(TAG, "设置的start输入参数：" + logParams);
        // AutoCheck reports through message 100. Its text is read while holding the AutoCheck's
        // lock and is only logged, so recognition starts whatever the check finds.
        new AutoCheck(mActivity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        String message = autoCheck.obtainErrorMessage();
                        Log.w("AutoCheckMessage", message);
                    }
                }
            }

        }, true).checkAsr(params);

        // Cancel comes before start, so a new session with these params begins only after any
        // running one is cancelled.
        myRecognizer.cancel();

        myRecognizer.start(params);
    }


    /**
     * Does nothing before init. The wake parameters come from AuthUtil, with the bundled wake-word
     * resource added.
     */
    public void start() {
        if (!isReady) {
            return;
        }
        // 发送开始事件开始唤醒
        Map<String, Object> params = AuthUtil.getParam();
        params.put("kws-file", "assets:///WakeUp.bin"); // 设置唤醒资源
        myWakeup.start(params);
    }

    public void stop() {
        if (!isReady) {
            return;
        }
        myWakeup.stop();
        myRecognizer.stop();
    }

    /**
     * Clearing isReady makes start, stop and release no-ops again and lets init rebuild both
     * engines.
     */
    public void release() {
        if (!isReady) {
            return;
        }
        myWakeup.release();
        myRecognizer.release();
        isReady = false;
    }

    /**
     * Only permissions not yet granted are requested, using request code 123; nothing is requested
     * when all three are granted. init does not wait for the user's answer.
     */
    private void initPermission(Activity activity) {
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET
        };

        ArrayList<String> toApplyList = new ArrayList<>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(
                            activity,
                            perm)
            ) {
                toApplyList.add(perm);
            }
        }
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(activity,
                    toApplyList.toArray(new String[0]), 123);
        }

    }
    /**
     * The auth entries are put after the preference values, so they overwrite any keys of the same
     * name.
     */
    protected Map<String, Object> fetchParams() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        Map<String, Object> params = apiParams.fetch(sp);

        // 加入鉴权参数
        params.put("appid", AuthUtil.getAppId());
        params.put("key", AuthUtil.getAk());
        params.put("secret", AuthUtil.getSk());
        return params;
    }

    public static final String TAG = "VoiceWakeUp";
}
