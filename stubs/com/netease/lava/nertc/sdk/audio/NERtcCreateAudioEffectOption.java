// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk.audio;

/**
 * Stand-in for the NERTC engine's sound-effect option (the engine is not served by any registry):
 * the same fields as the mixing option.
 */
public class NERtcCreateAudioEffectOption extends NERtcCreateAudioMixingOption {
}
