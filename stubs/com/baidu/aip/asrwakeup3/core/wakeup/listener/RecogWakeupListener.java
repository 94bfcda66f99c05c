/*
 * Stand-in for the speech SDK's wake-up listener: a heard wake word becomes message 7001.
 */
package com.baidu.aip.asrwakeup3.core.wakeup.listener;

import android.os.Handler;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;

public class RecogWakeupListener {
    private final Handler handler;

    public RecogWakeupListener(Handler handler) {
        this.handler = handler;
    }

    public void onSuccess(String word) {
        handler.obtainMessage(IStatus.STATUS_WAKEUP_SUCCESS, word).sendToTarget();
    }
}
