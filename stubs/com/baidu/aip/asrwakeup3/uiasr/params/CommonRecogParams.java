/*
 * Stand-in for the speech SDK's recognition settings: the params read from preferences.
 */
package com.baidu.aip.asrwakeup3.uiasr.params;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class CommonRecogParams {
    /** Every preference whose key starts with "asr." becomes a param without that prefix. */
    public Map<String, Object> fetch(SharedPreferences sp) {
        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            if (entry.getKey().startsWith("asr.")) {
                params.put(entry.getKey().substring(4), entry.getValue());
            }
        }
        params.putIfAbsent("pid", 1537);
        return params;
    }
}
