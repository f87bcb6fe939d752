// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk.audio;

/**
 * Stand-in for the NERTC engine's requested observer frame format (the engine is not served by
 * any registry).
 */
public class NERtcAudioFrameRequestFormat {

    private int channels = 1;
    private int sampleRate = 48000;

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
