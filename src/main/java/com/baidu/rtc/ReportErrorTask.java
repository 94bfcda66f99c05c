/*
 * Hands a peer connection error to the client's PeerEventListener, on the connection's thread.
 */
package com.baidu.rtc;

class ReportErrorTask implements Runnable {
    private final PeerConnectionClient client;
    private final String errorMessage;

    ReportErrorTask(PeerConnectionClient client, String errorMessage) {
        this.client = client;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        client.eventListener.onError(errorMessage);
    }
}
