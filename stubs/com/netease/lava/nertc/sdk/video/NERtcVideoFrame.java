// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk.video;

/**
 * Stand-in for the NERTC engine's video frame (the engine is not served by any registry): a
 * texture or a buffer of raw pixels in the given format.
 */
public class NERtcVideoFrame {

    public enum Format {
        I420,
        NV21,
        TEXTURE_OES
    }

    public Format format;
    public byte[] data;
    public int textureId;
    public float[] transformMatrix;
    public int width;
    public int height;
    public int rotation;
    public long timeStamp;
}
