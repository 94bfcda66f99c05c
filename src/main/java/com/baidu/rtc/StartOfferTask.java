/*
 * Asks the publisher connection of a handle for its offer; the SDP comes back through the
 * handle's offer observer.
 */
package com.baidu.rtc;

import java.math.BigInteger;

import org.webrtc.ext.RTCPeerConnection;

class StartOfferTask implements Runnable {
    private final PeerConnectionClient client;
    private final BigInteger handleId;

    StartOfferTask(PeerConnectionClient client, BigInteger handleId) {
        this.client = client;
        this.handleId = handleId;
    }

    @Override
    public void run() {
        PeerConnectionHandle handle = client.peerConnections.get(handleId);
        if (handle != null) {
            client.peerConnection.createOffer(handle.type, new RTCPeerConnection.CreateOfferConfig(),
                    handle.offerObserver);
        }
    }
}
