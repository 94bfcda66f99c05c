/*
 * Stand-in for the speech SDK's recognition listener: it sends each finished recognition to the
 * handler as status 6 with a readable text.
 */
package com.baidu.aip.asrwakeup3.core.recog.listener;

import android.os.Handler;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;

public class MessageStatusRecogListener {
    private final Handler handler;

    public MessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    public void onAsrFinalResult(String text, String json) {
        send("识别结束，结果是“" + text + "”；原始json：" + json);
    }

    public void onAsrFinishError(int errorCode, String description) {
        send("识别结束：识别错误，错误码：" + errorCode + "，" + description);
    }

    private void send(String message) {
        handler.obtainMessage(IStatus.STATUS_FINISHED, message).sendToTarget();
    }
}
