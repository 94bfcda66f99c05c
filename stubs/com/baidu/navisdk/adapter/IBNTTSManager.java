/*
 * Stand-in for the Baidu navigation SDK's TTS manager: the SDK speaks its prompts through the
 * outer TTS player the app registers.
 */
package com.baidu.navisdk.adapter;

public interface IBNTTSManager {
    void setOuterTTSPlayerCallback(IBNOuterTTSPlayerCallback callback);

    abstract class IBNOuterTTSPlayerCallback {
        /** Speaks a prompt; mode 1 interrupts what is playing. Returns the player's state. */
        public abstract int playTTSText(String text, String speechId, int mode, String utteranceId);

        public abstract int getTTSState();

        public abstract void stopTTS();
    }
}
