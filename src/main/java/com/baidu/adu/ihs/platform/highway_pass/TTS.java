/*
 * Speaks navigation prompts and app phrases through the Android TextToSpeech engine, acting as the
 * outer TTS player for the navigation SDK callback. playTTSText strips inline markers and passes
 * the text to speak. speak checks a disabled flag and applies the speech rate. When the engine
 * rejects a request, speak stores the text and rebuilds the engine so that onInit can replay it.
 * The utterance listener moves mState between its values and takes or releases audio focus around
 * each utterance, whether it ends, fails or is stopped, and getTTSState reports that state back.
 */
package com.baidu.adu.ihs.platform.highway_pass;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.baidu.navisdk.adapter.IBNTTSManager;

import java.util.Locale;

public class TTS extends IBNTTSManager.IBNOuterTTSPlayerCallback implements
        TextToSpeech.OnInitListener {
    /**
     * Shared instance handed out by getInstance; it keeps the application Context of the first
     * caller, and contexts passed later are ignored.
     */
    private static TTS instance;
    private final Context mContext;
    private TextToSpeech mTTS;
    /**
     * Pending utterance stored when speak fails; onInit reads it after the engine is rebuilt, and
     * a successful speak clears it.
     */
    private String mText;
    private int mQueueMode;
    private String mUtteranceId;
    private final AudioManager mAudioManager;
    private final AudioAttributes mAudioAttr;
    private boolean disabled = false;
    public boolean isPlayCustom = false; //是否正在播自定义的语音

    public TTS(Context context) {
        mContext = context;
        // The engine is not ready on return; readiness arrives later through onInit on this
        // object.
        mTTS = new TextToSpeech(mContext, this);
        mTTS.setOnUtteranceProgressListener(mUtteranceProgressListener);
        mAudioManager = (AudioManager) mContext.getSystemService(
                Context.AUDIO_SERVICE);
        // Navigation-guidance usage is the attribute carried by the focus request built in
        // onStart.
        mAudioAttr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).build();
    }


    /**
     * Creates the singleton lazily on first use and returns the same object on every later call.
     */
    public static TTS getInstance(Context context) {
        if (instance == null) {
            instance = new TTS(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public int playTTSText(String speech, String speechId, int mode, String utteranceId) {
        Log.i("TTS", "playTTSText: " + speech + "; speechId=" + speechId + ";mode=" + mode
                + ";utteranceId=" + utteranceId);
        // 去掉形如(abc1)的标记，否则会被读出来
        String text = speech.replaceAll("\\([a-z]+\\d\\)", "");
        // Example: "导航(abc1)开始" becomes "导航开始". "(A1)" and "(ab12)" are kept, because only
        // lowercase letters followed by exactly one digit and a closing parenthesis match.
        speak(text, mode == 1 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, utteranceId);
        // Cleared after each SDK prompt, so speak no longer downgrades later flush requests to
        // appends.
        isPlayCustom = false;
        return mState;
    }

    @Override
    public int getTTSState() {
        return mState;
    }

    @Override
    public void stopTTS() {
        //停止朗读自定义语音或自定义句子
        mTTS.stop();
    }

    public void disable() {
        disabled = true;
    }

    public void enable() {
        disabled = false;
    }

    /**
     * Returns at once while disabled. While isPlayCustom is true, a flush request becomes an
     * append so the current phrase is not cut off. mode is unboxed for the comparison, so it must
     * not be null.
     */
    public void speak(String text, Integer mode, Bundle params, String utteranceId) {
        if (disabled) {
            return;
        }
        if (mode == TextToSpeech.QUEUE_FLUSH && isPlayCustom) {
            mode = TextToSpeech.QUEUE_ADD;
        }
        // The rate is set on every call because the engine may have been replaced by a rebuild
        // since the last call.
        mTTS.setSpeechRate(1.25f);
        int code = mTTS.speak(text, mode, params, utteranceId);
        if (code == TextToSpeech.ERROR) {
            // 播放失败时保存待播内容，重建引擎后在 onInit 中重新播放
            mText = text;
            mQueueMode = mode;
            mUtteranceId = utteranceId;
            // The new engine calls onInit on this object, and onInit speaks the saved text with
            // the saved mode and id. The rejecting engine is shut down first.
            mTTS.shutdown();
            mTTS = new TextToSpeech(mContext, this);
            mTTS.setOnUtteranceProgressListener(mUtteranceProgressListener);
        } else {
            mText = null;
        }
    }

    /**
     * State returned to the SDK: 0 before the first init, 1 after init or a finished utterance, 2
     * once an utterance starts, and 4 after an init failure or an utterance error.
     */
    private int mState = 0;

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            //SDK中声音方案可能没有中文，需要单独设置语言
            int chinaResult = mTTS.setLanguage(Locale.CHINA);
            // Only chineseResult, the Locale.CHINESE outcome, decides the English fallback;
            // chinaResult is only logged.
            int chineseResult = mTTS.setLanguage(Locale.CHINESE);
            Log.i("TTS：", "语言设置结果：" + chinaResult + ", " + chineseResult);
            if (chineseResult == TextToSpeech.LANG_MISSING_DATA ||
                    chineseResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.i("TAG", "onInit: TTS初始化成功，但不支持中文");
                // 中文不可用时改用英文
                mTTS.setLanguage(Locale.US);
            }

            mTTS.setSpeechRate(1.25f);
            // Replays what a failed speak stored, using the stored queue mode rather than a fixed
            // one.
            mTTS.speak(mText, mQueueMode, null, mUtteranceId);
            mState = 1;
        } else {
            // 初始化失败
            Toast.makeText(mContext, "TTS初始化失败: " + status, Toast.LENGTH_SHORT)
                    .show();
            mState = 4;
        }
    }


    private final UtteranceProgressListener mUtteranceProgressListener =
            new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            Log.i("TTS", "onStart: tts start.");
            mState = 2;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Runs only on API 26 and above. setFocusGain replaces the AUDIOFOCUS_GAIN
                    // given to the builder, so other audio may duck instead of stopping.
                    AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN)
                            .setOnAudioFocusChangeListener(mAudioFocusListener)
                            .setAudioAttributes(mAudioAttr)
                            .setFocusGain(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .build();
                    // 发起焦点请求
                    mAudioManager.requestAudioFocus(audioFocusRequest);
                }
            } catch (Exception e) {
                // Failures while building or requesting focus are only logged, so speech continues
                // without focus.
                Log.e("TTS", "Failed to set active focus", e);
            }
        }

        @Override
        public void onDone(String utteranceId) {
            Log.i("TTS", "onDone: tts done.");
            mState = 1;
            // Releases focus by the same listener that was registered with the request.
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }

        @Override
        public void onError(String utteranceId) {
            Log.i("TTS", "TTS onError: ");
            mState = 4;
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
    };
    /**
     * Only logs focus changes; playback is neither paused nor ducked here.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i("TTS", "Voice focus change:" + focusChange);
        }
    };
}
