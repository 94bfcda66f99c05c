/*
 * Reports the audio device's recording errors as peer connection errors.
 */
package com.baidu.rtc;

import org.webrtc.audio.JavaAudioDeviceModule;

class AudioRecordErrorHandler implements JavaAudioDeviceModule.AudioRecordErrorCallback {
    private final PeerConnectionClient client;

    AudioRecordErrorHandler(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public void onWebRtcAudioRecordError(String errorMessage) {
        // The error is posted to the peer connection rather than reported here, so
        // PeerEventListener.onError runs on the connection's thread; the prefix tells it apart
        // from playback errors.
        client.peerConnection.post(new ReportErrorTask(client, "audio record: " + errorMessage));
    }
}
