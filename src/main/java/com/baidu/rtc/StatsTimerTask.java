/*
 * One tick of a handle's stats timer.
 */
package com.baidu.rtc;

import java.util.TimerTask;

class StatsTimerTask extends TimerTask {
    private final PeerConnectionClient.PcObserver observer;

    StatsTimerTask(PeerConnectionClient.PcObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.onTimer();
    }
}
