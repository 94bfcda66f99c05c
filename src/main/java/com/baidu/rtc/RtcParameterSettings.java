/*
 * The settings of an RTC room: what is published and subscribed, and the audio settings that
 * PeerConnectionClient's Options take.
 */
package com.baidu.rtc;

public class RtcParameterSettings {
    public enum RtcParamSettingType { RTC_PARAM_SETTINGS_ALL, RTC_PARAM_SETTINGS_AUDIO }

    public enum RtcAudioBitrateMode { RTC_AUDIO_BITRATE_VBR, RTC_AUDIO_BITRATE_CBR }

    public enum RtcAudioChannel { RTC_AUDIO_MONO, RTC_AUDIO_STEREO }

    public boolean AutoPublish = true;
    public boolean AutoSubScribe = true;
    public boolean HasVideo = true;
    public boolean HasData = true;
    public int VideoWidth = 640;
    public RtcAudioBitrateMode AudioBitrateMode = RtcAudioBitrateMode.RTC_AUDIO_BITRATE_VBR;
    public RtcAudioChannel AudioChannel = RtcAudioChannel.RTC_AUDIO_MONO;
    /** MediaRecorder.AudioSource.VOICE_COMMUNICATION. */
    public int AudioSource = 7;
    public int AudioFrequency = 48000;
    public boolean EnableHardwareAec = true;
    public boolean EnableHardwareNs = true;
    public boolean EnableJitterRetransmission = false;
    /** Negative values leave the engine's defaults. */
    public int PlayoutDelay = -1;
    public int OpusComplexity = -1;
    public int NetworkDetectionMode = -1;
    /** AudioAttributes.CONTENT_TYPE_SPEECH. */
    public int AudioContentType = 1;

    public static RtcParameterSettings getDefaultSettings() {
        return new RtcParameterSettings();
    }
}
