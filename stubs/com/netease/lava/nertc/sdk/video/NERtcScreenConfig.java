// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk.video;

/**
 * Stand-in for the NERTC engine's screen-capture settings (the engine is not served by any
 * registry): its callers keep the defaults.
 */
public class NERtcScreenConfig {
}
