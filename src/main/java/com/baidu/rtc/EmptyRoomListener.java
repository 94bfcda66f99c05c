/*
 * A HandleListener whose onHandle ignores every signal it receives. It holds the RtcRoom passed at
 * construction.
 */
package com.baidu.rtc;

class EmptyRoomListener
        implements HandleListener {
    final RtcRoom room;

    EmptyRoomListener(RtcRoom virtualRoom) {
        room = virtualRoom;
    }

    @Override
    public void onHandle(SignalHandle params) {

    }
}
