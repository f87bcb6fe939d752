// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk.audio;

/**
 * Stand-in for the NERTC engine's report on audio tracks (the engine is not served by any
 * registry): a track has ended (reason 0) or failed to play (reason 1); id -1 is the mixing
 * track, any other id a sound effect.
 */
public interface NERtcAudioMixingObserver {
    void onAudioMixingFinished(long id, int reason);
}
