/*
 * Stand-in for the speech SDK's status codes, as the handlers receive them in Message.what.
 */
package com.baidu.aip.asrwakeup3.core.recog;

public interface IStatus {
    int STATUS_FINISHED = 6;
    int STATUS_WAKEUP_SUCCESS = 7001;
}
