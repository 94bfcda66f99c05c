/*
 * Stand-in for the speech SDK's wake-up engine (the engine is a service): while started it hears
 * each utterance and wakes on the first one holding a wake word of the kws-file.
 */
package com.baidu.aip.asrwakeup3.core.wakeup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.aip.asrwakeup3.core.inputstream.InFileStream;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyWakeup {
    private static final long LISTEN_INTERVAL_MS = 100;
    private final Context context;
    private final RecogWakeupListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MyWakeup(Context context, RecogWakeupListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start(Map<String, Object> params) {
        stop();
        List<String> words = readWords(String.valueOf(params.get("kws-file")));
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (String text; (text = InFileStream.nextUtterance()) != null; ) {
                    for (String word : words) {
                        if (text.contains(word)) {
                            listener.onSuccess(word);
                            return;
                        }
                    }
                }
                handler.postDelayed(this, LISTEN_INTERVAL_MS);
            }
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
    }

    /** Reads the wake words, one a line, from an "assets:///" resource. */
    private List<String> readWords(String kwsFile) {
        List<String> words = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(kwsFile.replace("assets:///", "")),
                StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    words.add(line.trim());
                }
            }
        } catch (IOException e) {
            Log.e("MyWakeup", "kws-file unreadable: " + kwsFile, e);
        }
        return words;
    }
}
