// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk.audio;

/**
 * Stand-in for the NERTC engine's audio frame observer (the engine is not served by any
 * registry).
 */
public interface NERtcAudioFrameObserver {

    void onRecordFrame(NERtcAudioFrame audioFrame);

    void onPlaybackFrame(NERtcAudioFrame audioFrame);

    void onMixedAudioFrame(NERtcAudioFrame audioFrame);

    void onPlaybackAudioFrameBeforeMixingWithUserID(long userID, NERtcAudioFrame audioFrame);
}
