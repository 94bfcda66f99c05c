/*
 * A HandleListener whose onHandle ignores every signal it receives. It holds the RtcRoom passed at
 * construction.
 */
package com.baidu.rtc;

class EmptyRoomListener
        implements HandleListener {
    final RtcRoom room;

    EmptyRoomListener(RtcRoom rtcRoom) {
        room = rtcRoom;
    }

    @Override
    public void onHandle(SignalHandle params) {

    }
}
