/*
 * Stand-in for the Baidu statistics SDK (a reporting service, not served here): it keeps its
 * settings and a device id derived from the device, stored in preferences.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StatService {
    private static final String PREFS = "mobstat";

    public static void init(Context context, String appKey, String channel) {
        prefs(context).edit().putString("appKey", appKey).putString("channel", channel).apply();
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
        prefs(context).edit().putBoolean("authorized", authorized).apply();
    }

    public static void start(Context context) {
        Log.i("BaiduMobStat", "collection " + (prefs(context).getBoolean("authorized", false)
                ? "started" : "not authorized"));
    }

    /** The same id on every call: made once from the device's identifiers and then stored. */
    public static String getTestDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String source = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|"
                    + Build.FINGERPRINT;
            id = UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString()
                    .replace("-", "").toUpperCase();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
