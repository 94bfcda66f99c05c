/*
 * Switches the published audio on or off, on the connection's thread.
 */
package com.baidu.rtc;

class SetEnabledTask implements Runnable {
    private final PeerConnectionClient client;
    private final boolean enabled;

    SetEnabledTask(PeerConnectionClient client, boolean enabled) {
        this.client = client;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        client.setAudioEnabled(enabled);
    }
}
