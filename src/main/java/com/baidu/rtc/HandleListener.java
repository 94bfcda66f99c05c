/*
 * Told of a signalling handle's event, such as its joining or leaving the room.
 */
package com.baidu.rtc;

interface HandleListener {
    void onHandle(SignalHandle params);
}
