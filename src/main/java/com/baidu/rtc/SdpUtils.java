/*
 * SDP text helpers: the audio settings written into a remote SDP before it is applied, a short
 * summary of an SDP, and the merging of partial subscriber offers into one SDP.
 */
package com.baidu.rtc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SdpUtils {
    private static final Pattern OPUS = Pattern.compile("a=rtpmap:(\\d+) opus/", Pattern.CASE_INSENSITIVE);

    static class SdpParams {
        boolean cbr;
        int videoWidth;
        boolean stereo;
    }

    /** Adds cbr=1 and stereo=1;sprop-stereo=1, as params ask, to each opus format line. */
    static String modifySdp(String serverUrl, String sdp, SdpParams params) {
        Matcher m = OPUS.matcher(sdp);
        List<String> lines = new ArrayList<>();
        List<String> opus = new ArrayList<>();
        while (m.find()) {
            opus.add("a=fmtp:" + m.group(1) + " ");
        }
        for (String line : sdp.split("\r?\n")) {
            for (String prefix : opus) {
                if (line.startsWith(prefix)) {
                    if (params.cbr && !line.contains("cbr=1")) {
                        line += ";cbr=1";
                    }
                    if (params.stereo && !line.contains("stereo=1")) {
                        line += ";stereo=1;sprop-stereo=1";
                    }
                }
            }
            lines.add(line);
        }
        return String.join("\r\n", lines) + "\r\n";
    }

    /** For example "audio:1,video:0,codecs:opus". */
    static String parseSdpInfo(String sdp) {
        int audio = 0;
        int video = 0;
        List<String> codecs = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=audio")) {
                audio++;
            } else if (line.startsWith("m=video")) {
                video++;
            } else if (line.startsWith("a=rtpmap:")) {
                String codec = line.substring(line.indexOf(' ') + 1).split("/")[0];
                if (!codecs.contains(codec)) {
                    codecs.add(codec);
                }
            }
        }
        return "audio:" + audio + ",video:" + video + ",codecs:" + String.join("/", codecs);
    }

    /**
     * Adds to base each media section of added whose mid base lacks, and lists every mid in the
     * BUNDLE group.
     */
    static String mergeSdp(String base, String added) {
        List<List<String>> baseParts = split(base);
        List<String> mids = new ArrayList<>();
        for (List<String> section : baseParts.subList(1, baseParts.size())) {
            mids.add(mid(section));
        }
        List<List<String>> addedParts = split(added);
        for (List<String> section : addedParts.subList(1, addedParts.size())) {
            if (!mids.contains(mid(section))) {
                mids.add(mid(section));
                baseParts.add(section);
            }
        }
        StringBuilder out = new StringBuilder();
        for (String line : baseParts.get(0)) {
            out.append(line.startsWith("a=group:BUNDLE") ? "a=group:BUNDLE " + String.join(" ", mids) : line)
                    .append("\r\n");
        }
        for (List<String> section : baseParts.subList(1, baseParts.size())) {
            for (String line : section) {
                out.append(line).append("\r\n");
            }
        }
        return out.toString();
    }

    /** The session lines, then the lines of each media section. */
    private static List<List<String>> split(String sdp) {
        List<List<String>> parts = new ArrayList<>();
        parts.add(new ArrayList<>());
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                parts.add(new ArrayList<>());
            }
            if (!line.isEmpty()) {
                parts.get(parts.size() - 1).add(line);
            }
        }
        return parts;
    }

    private static String mid(List<String> section) {
        for (String line : section) {
            if (line.startsWith("a=mid:")) {
                return line.substring(6);
            }
        }
        return "";
    }
}
