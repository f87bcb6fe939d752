// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk.audio;

import java.nio.ByteBuffer;

/**
 * Stand-in for the NERTC engine's audio frame (the engine is not served by any registry): the
 * PCM data, which an observer may change in place, and its format.
 */
public class NERtcAudioFrame {

    private final NERtcAudioFormat format;
    private final ByteBuffer data;

    public NERtcAudioFrame(NERtcAudioFormat format, ByteBuffer data) {
        this.format = format;
        this.data = data;
    }

    public NERtcAudioFormat getFormat() {
        return format;
    }

    public ByteBuffer getData() {
        return data;
    }
}
