/*
 * Opens another app by its package name, or its market details page when it is not installed.
 */
package com.baidu.adu.ihs.platform.highway_pass;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppUtil {
    /** Returns true when the app was launched, false when the market page was opened instead. */
    public static boolean openAppOrMarketDetail(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        boolean installed = intent != null;
        if (!installed) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return installed;
    }
}
