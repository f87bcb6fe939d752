// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk.video;

/**
 * Stand-in for the NERTC engine's video frame hook (the engine is not served by any registry):
 * sees each local frame before it is sent; returns whether it changed the frame.
 */
public interface NERtcVideoCallback {
    boolean onVideoCallback(NERtcVideoFrame videoFrame);
}
