/*
 * Stand-in for the speech SDK's credentials: the app id and keys come from the system properties
 * asr.appId, asr.apiKey and asr.secretKey, empty when unset.
 */
package com.baidu.aip.asrwakeup3.core.util;

import java.util.HashMap;
import java.util.Map;

public class AuthUtil {
    public static String getAppId() {
        return System.getProperty("asr.appId", "");
    }

    public static String getAk() {
        return System.getProperty("asr.apiKey", "");
    }

    public static String getSk() {
        return System.getProperty("asr.secretKey", "");
    }

    public static Map<String, Object> getParam() {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", getAppId());
        params.put("key", getAk());
        params.put("secret", getSk());
        return params;
    }
}
