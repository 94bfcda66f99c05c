/*
 * Stand-in for the WebRTC engine's audio device module type.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    long getNativeAudioDeviceModulePointer();

    void release();

    void setMicrophoneMute(boolean mute);
}
