/*
 * Stand-in for the WebRTC engine's Java audio device module (the microphone and speaker are a
 * device): it keeps the settings the builder is given and the microphone's mute state.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackError(String errorMessage);
    }

    public final Builder settings;
    private boolean microphoneMute;
    private boolean released;

    private JavaAudioDeviceModule(Builder settings) {
        this.settings = settings;
    }

    /**
     * The context is ignored here; WebRTC's builder keeps it to reach the device's audio services.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        // This is only an identity number, not a native pointer, and it stays 0 after release,
        // where WebRTC would create a new native module on the next call.
        return released ? 0 : System.identityHashCode(this);
    }

    @Override
    public void release() {
        released = true;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public static class Builder {
        public boolean hardwareAec, hardwareNs, stereoInput, stereoOutput;
        public int sampleRate, audioSource, audioContentType;
        public AudioRecordErrorCallback recordErrorCallback;
        public AudioTrackErrorCallback trackErrorCallback;

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            hardwareAec = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            hardwareNs = use;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            recordErrorCallback = callback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            trackErrorCallback = callback;
            return this;
        }

        public Builder setSampleRate(int rate) {
            sampleRate = rate;
            return this;
        }

        public Builder setUseStereoInput(boolean stereo) {
            stereoInput = stereo;
            return this;
        }

        public Builder setUseStereoOutput(boolean stereo) {
            stereoOutput = stereo;
            return this;
        }

        public Builder setAudioSource(int source) {
            audioSource = source;
            return this;
        }

        public Builder setAudioContentType(int contentType) {
            audioContentType = contentType;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }
}
