// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk;

/**
 * Stand-in for the NERTC engine's live-stream task option (the engine is not served by any
 * registry): only the layout modes its callers name.
 */
public class NERtcLiveStreamTaskOption {

    public enum NERtcLiveStreamLayoutMode {
        layoutFloatingRightVertical,
        layoutFloatingLeftVertical,
        layoutSplitScreen,
        layoutSplitScreenScaling,
        layoutCustom,
        layoutAudioOnly
    }
}
