/*
 * Removes a handle: stops its stats, closes its native connection and forgets it.
 */
package com.baidu.rtc;

import java.math.BigInteger;

class RemoveHandleTask implements Runnable {
    private final PeerConnectionClient client;
    private final BigInteger handleId;

    RemoveHandleTask(PeerConnectionClient client, BigInteger handleId) {
        this.client = client;
        this.handleId = handleId;
    }

    @Override
    public void run() {
        PeerConnectionHandle handle = client.peerConnections.remove(handleId);
        if (handle != null) {
            handle.pcObserver.stopTimer();
            client.peerConnection.closePeerConnection(handle.type);
        }
    }
}
