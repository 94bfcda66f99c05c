/*
 * A HandleListener whose onHandle ignores every signal it receives. It keeps the RtcRoom it was
 * created for.
 */
package com.baidu.rtc;

class EmptySignalListener
        implements HandleListener {
    final RtcRoom room;

    EmptySignalListener(RtcRoom rtcRoom) {
        room = rtcRoom;
    }

    @Override
    public void onHandle(SignalHandle params) {

    }
}
