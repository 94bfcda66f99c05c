/*
 * Keeps the latest stats of one handle, as RTCPeerConnection.parseStatsString gives them
 * ({"data":[{name:value,...},...]}), and how many reports it has taken.
 */
package com.baidu.rtc.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsCollector {
    private final Map<String, Integer> stats = new ConcurrentHashMap<>();
    private volatile int statsCount;

    public void update(JSONObject json) {
        JSONArray data = json.optJSONArray("data");
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                try {
                    stats.put(key, Integer.parseInt(item.optString(key)));
                } catch (NumberFormatException e) {
                    // Text values such as the stream type are not counters.
                }
            }
        }
        statsCount++;
    }

    public int getStatsCount() {
        return statsCount;
    }

    /** The latest value of a counter, 0 when none was reported. */
    public int getStat(String name) {
        return stats.getOrDefault(name, 0);
    }
}
