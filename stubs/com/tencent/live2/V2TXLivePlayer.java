// Stand-in for Tencent's live player (a player and renderer no registry serves for the JVM): the
// player's interface, only the members the app calls.
package com.tencent.live2;

import android.view.TextureView;

/**
 * Plays one live stream into a render view and reports its progress to an observer. Methods that
 * return an int answer 0 on success.
 */
public interface V2TXLivePlayer {
    int setRenderView(TextureView view);

    void setObserver(V2TXLivePlayerObserver observer);

    /** Starts playing the stream at that URL; progress and errors reach the observer. */
    int startPlay(String url);

    int stopPlay();

    /** 1 while a stream plays, else 0. */
    int isPlaying();

    int setRenderRotation(V2TXLiveDef.V2TXLiveRotation rotation);

    int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode);

    int pauseVideo();

    int resumeVideo();

    int pauseAudio();

    int resumeAudio();

    /** Sets the playback volume, 0..100. */
    int setPlayoutVolume(int volume);

    /** Takes a picture of the current frame. */
    int snapshot();
}
