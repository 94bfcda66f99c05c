/*
 * Creates a subscriber handle and applies the server's offer to it; the answer follows through
 * the handle's remote-SDP observer.
 */
package com.baidu.rtc;

import java.math.BigInteger;

class CreateSubscriberTask implements Runnable {
    private final PeerConnectionClient client;
    private final BigInteger handleId;
    private final String sdp;

    CreateSubscriberTask(PeerConnectionClient client, BigInteger handleId, String sdp) {
        this.client = client;
        this.handleId = handleId;
        this.sdp = sdp;
    }

    @Override
    public void run() {
        if (client.createHandle(handleId, false) != null) {
            client.setRemoteSdp(handleId, sdp);
        }
    }
}
