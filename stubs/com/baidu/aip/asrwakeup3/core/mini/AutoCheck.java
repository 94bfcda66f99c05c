/*
 * Stand-in for the speech SDK's self-check: it checks the recognition params it is given and
 * reports through message 100 with itself as obj.
 */
package com.baidu.aip.asrwakeup3.core.mini;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

public class AutoCheck {
    private final Handler handler;
    private final StringBuilder errors = new StringBuilder();

    public AutoCheck(Context context, Handler handler, boolean enableOffline) {
        this.handler = handler;
    }

    public void checkAsr(Map<String, Object> params) {
        synchronized (this) {
            for (String key : new String[]{"appid", "key", "secret"}) {
                Object value = params.get(key);
                if (value == null || value.toString().isEmpty()) {
                    errors.append("缺少参数 ").append(key).append("；");
                }
            }
        }
        handler.obtainMessage(100, this).sendToTarget();
    }

    public synchronized String obtainErrorMessage() {
        return errors.length() == 0 ? "集成自检通过" : errors.toString();
    }
}
