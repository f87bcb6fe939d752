// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk.audio;

/**
 * Stand-in for the NERTC engine's audio format (the engine is not served by any registry): 16-bit
 * PCM frames of the given rate and channels.
 */
public class NERtcAudioFormat {

    private final int sampleRate;
    private final int channels;
    private final int samplesPerChannel;

    public NERtcAudioFormat(int sampleRate, int channels, int samplesPerChannel) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.samplesPerChannel = samplesPerChannel;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBytesPerSample() {
        return 2;
    }

    public int getSamplesPerChannel() {
        return samplesPerChannel;
    }
}
