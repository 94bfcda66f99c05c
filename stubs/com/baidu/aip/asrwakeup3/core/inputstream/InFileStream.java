/*
 * Stand-in for the speech SDK's audio input (the microphone is a device): utterances come as
 * text, one a line, from the file that the system property "asr.infile" names. Each utterance is
 * heard once; lines added to the file later are heard later; another file is heard from its start.
 */
package com.baidu.aip.asrwakeup3.core.inputstream;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class InFileStream {
    private static Context context;
    private static String heardFile;
    private static int heard = 0;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /** The next utterance not yet heard, or null when there is none. */
    public static synchronized String nextUtterance() {
        String file = System.getProperty("asr.infile");
        if (file == null) {
            return null;
        }
        if (!file.equals(heardFile)) {
            heardFile = file;
            heard = 0;
        }
        try {
            List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
            while (heard < lines.size()) {
                String line = lines.get(heard++).trim();
                if (!line.isEmpty()) {
                    return line;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
