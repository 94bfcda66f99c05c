/*
 * Reports the audio device's playback errors as peer connection errors.
 */
package com.baidu.rtc;

import org.webrtc.audio.JavaAudioDeviceModule;

class AudioTrackErrorHandler implements JavaAudioDeviceModule.AudioTrackErrorCallback {
    private final PeerConnectionClient client;

    AudioTrackErrorHandler(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public void onWebRtcAudioTrackError(String errorMessage) {
        // As with recording errors, the report is posted to run on the connection's thread, and
        // its prefix tells it apart from recording errors.
        client.peerConnection.post(new ReportErrorTask(client, "audio track: " + errorMessage));
    }
}
