/*
 * Stand-in for the speech SDK's recognizer (the engine is a service): a session takes the next
 * utterance and reports it as the recognition result, or an error when nothing was said.
 */
package com.baidu.aip.asrwakeup3.core.recog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.aip.asrwakeup3.core.inputstream.InFileStream;
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class MyRecognizer {
    private static final int ERROR_NO_SPEECH = 7;
    private final MessageStatusRecogListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MyRecognizer(Context context, MessageStatusRecogListener listener) {
        this.listener = listener;
    }

    /**
     * Only logs the params in this stub. The SDK's recognizer loads its offline engine here.
     */
    public void loadOfflineEngine(Map<String, Object> params) {
        Log.i("MyRecognizer", "offline engine loaded: " + params);
    }

    public void start(Map<String, Object> params) {
        handler.post(() -> {
            String text = InFileStream.nextUtterance();
            if (text == null) {
                listener.onAsrFinishError(ERROR_NO_SPEECH, "没有听到语音");
                return;
            }
            try {
                JSONObject json = new JSONObject()
                        .put("results_recognition", new JSONArray().put(text))
                        .put("result_type", "final_result")
                        .put("best_result", text)
                        .put("pid", params.get("pid"));
                listener.onAsrFinalResult(text, json.toString());
            } catch (JSONException e) {
                listener.onAsrFinishError(ERROR_NO_SPEECH, e.getMessage());
            }
        });
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public void stop() {
        cancel();
    }

    public void release() {
        cancel();
    }
}
