// Stand-in for Tencent's live player (a player and renderer no registry serves for the JVM): keeps
// the state it is given and reports a stream's progress to the observer as a player does; no
// stream is fetched and no frames are decoded.
package com.tencent.live2.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;

import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The live player. Each change of its state is logged under the tag "V2TXLivePlayer"; reports
 * reach the observer on the main thread.
 */
public class V2TXLivePlayerImpl implements V2TXLivePlayer {
    private static final String TAG = "V2TXLivePlayer";
    /** The result of a call that fails. */
    private static final int ERROR_FAILED = -1;
    /** The result of a call whose argument the player cannot take. */
    private static final int ERROR_INVALID_PARAMETER = -2;
    /** The URL schemes of the streams it plays. */
    private static final List<String> SCHEMES = Arrays.asList("rtmp", "http", "https", "webrtc");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private V2TXLivePlayerObserver mObserver;
    private TextureView mRenderView;
    private V2TXLiveDef.V2TXLiveRotation mRotation = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0;
    private V2TXLiveDef.V2TXLiveFillMode mFillMode = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill;
    private int mVolume = 100;
    private boolean mVideoPaused;
    private boolean mAudioPaused;
    private boolean mPlaying;

    public V2TXLivePlayerImpl(Context context) {
    }

    @Override
    public int setRenderView(TextureView view) {
        mRenderView = view;
        return 0;
    }

    @Override
    public void setObserver(V2TXLivePlayerObserver observer) {
        mObserver = observer;
    }

    /** Plays rtmp, http(s) and webrtc streams: reports connected, loading and the first play. */
    @Override
    public int startPlay(String url) {
        final Bundle info = new Bundle();
        info.putString("url", url);
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        if (scheme == null || !SCHEMES.contains(scheme.toLowerCase(Locale.ROOT))) {
            Log.w(TAG, "startPlay: cannot play " + url);
            report(() -> mObserver.onError(this, ERROR_INVALID_PARAMETER, "unsupported stream url: " + url, info));
            return ERROR_INVALID_PARAMETER;
        }
        mPlaying = true;
        Log.d(TAG, "startPlay " + url);
        report(() -> {
            if (mPlaying) {
                mObserver.onConnected(this, info);
                mObserver.onVideoLoading(this, info);
                mObserver.onVideoPlaying(this, true, info);
            }
        });
        return 0;
    }

    @Override
    public int stopPlay() {
        mPlaying = false;
        Log.d(TAG, "stopPlay");
        return 0;
    }

    @Override
    public int isPlaying() {
        return mPlaying ? 1 : 0;
    }

    @Override
    public int setRenderRotation(V2TXLiveDef.V2TXLiveRotation rotation) {
        mRotation = rotation;
        Log.d(TAG, "setRenderRotation " + rotation);
        return 0;
    }

    @Override
    public int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode) {
        mFillMode = mode;
        Log.d(TAG, "setRenderFillMode " + mode);
        return 0;
    }

    @Override
    public int pauseVideo() {
        mVideoPaused = true;
        Log.d(TAG, "pauseVideo");
        return 0;
    }

    @Override
    public int resumeVideo() {
        mVideoPaused = false;
        Log.d(TAG, "resumeVideo");
        return 0;
    }

    @Override
    public int pauseAudio() {
        mAudioPaused = true;
        Log.d(TAG, "pauseAudio");
        return 0;
    }

    @Override
    public int resumeAudio() {
        mAudioPaused = false;
        Log.d(TAG, "resumeAudio");
        return 0;
    }

    @Override
    public int setPlayoutVolume(int volume) {
        if (volume < 0 || volume > 100) {
            return ERROR_INVALID_PARAMETER;
        }
        mVolume = volume;
        Log.d(TAG, "setPlayoutVolume " + volume);
        return 0;
    }

    /** No frames are decoded, so there is no picture to take. */
    @Override
    public int snapshot() {
        // This stub always fails and never calls the observer; the Tencent player instead takes
        // the picture and hands it to the observer's onSnapshotComplete.
        return ERROR_FAILED;
    }

    /** The player's state, as the app's log lines show it. */
    @Override
    public String toString() {
        return "V2TXLivePlayer{playing=" + mPlaying + ", view=" + (mRenderView != null) + ", rotation=" + mRotation
                + ", fillMode=" + mFillMode + ", volume=" + mVolume + ", videoPaused=" + mVideoPaused
                + ", audioPaused=" + mAudioPaused + "}";
    }

    /** Runs the report on the main thread, once the caller has returned, if an observer is set. */
    private void report(final Runnable report) {
        mHandler.post(() -> {
            if (mObserver != null) {
                report.run();
            }
        });
    }
}
