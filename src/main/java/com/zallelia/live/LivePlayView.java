/*
 * Wraps a Tencent V2TXLivePlayer in a React Native view that plays a live stream into a full-size
 * TextureView. startPlay builds a fresh player on that surface and installs an observer. The
 * observer turns the player's callbacks into direct events addressed to this view's React tag,
 * using the names in Events. The render, volume and video-pause setters store their values in
 * fields as well as applying them. Because of this, a player created by a later startPlay gets the
 * same settings. The host lifecycle callbacks only log.
 */
package com.zallelia.live;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.zallelia.utils.JuseUtils;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;
import com.tencent.live2.impl.V2TXLivePlayerImpl;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class LivePlayView extends FrameLayout implements LifecycleEventListener {

    private static final String TAG = "LivePlayView";
    /**
     * Replaced by each startPlay and set to null by stopPlay. Every control method checks it for
     * null first, so calls made before playback or after stopping only touch the stored settings.
     */
    private V2TXLivePlayer mLivePlayer;
    private TXCloudVideoView mPlayRenderView;
    /**
     * The single render surface: each player that startPlay builds draws into it, so restarting
     * reuses the same view.
     */
    private TextureView mTextureView;
    private Context mContext;
    /**
     * Set only when the player's startPlay returned 0; stopPlay calls the player's stopPlay only
     * while it is set.
     */
    private boolean mPlayFlag = false;
    /**
     * Taken once from the context. Events are addressed by getId(), this view's React tag, so only
     * the JS handlers on this instance receive them.
     */
    private RCTEventEmitter mEventEmitter;
    /** The settings JS gave, kept for each player startPlay makes; null while not given. */
    private V2TXLiveDef.V2TXLiveRotation mRotation;
    private V2TXLiveDef.V2TXLiveFillMode mFillMode;
    private Integer mVolume;
    /**
     * A primitive, so it stays false until pauseVideo runs; startPlay pauses a new player only
     * when it is true.
     */
    private boolean mVideoPaused;
    /**
     * Each constant's toString gives the JS handler name. LivePlayViewManager registers exactly
     * these names, so a name changed here must match the prop JS passes.
     */
    public enum Events {
        EVENT_CONNECTED("onConnected"),
        EVENT_ERROR("onError"),
        EVENT_VIDEO_LOADING("onVideoLoading"),
        EVENT_VIDEO_PLAYING("onVideoPlaying"),
        EVENT_VIDEO_RESOLUTION_CHANGED("onVideoResolutionChanged"),
        EVENT_WARNING("onWarning"),
        EVENT_RENDER_VIDEO_FRAME("onRenderVideoFrame");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public LivePlayView(ThemedReactContext context) {
        super(context);
        mContext = context;

        // The texture view sits at index 0 of a match-parent RelativeLayout that fills this frame,
        // so the video covers the whole component.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final RelativeLayout childView = new RelativeLayout(context);
        childView.setLayoutParams(params);

        FrameLayout.LayoutParams textureParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTextureView = new TextureView(context);
        mTextureView.setLayoutParams(textureParams);
        childView.addView(mTextureView, 0);

        addView(childView);
        mEventEmitter = context.getJSModule(RCTEventEmitter.class);
    }

    @Override
    public void onHostResume() {
        Log.d(TAG, "onHostResume");
    }

    @Override
    public void onHostPause() {
        Log.d(TAG, "onHostPause");
    }

    @Override
    public void onHostDestroy() {
        Log.d(TAG, "onHostDestroy");
    }

    /**
     * The player's Bundle is converted by JuseUtils into a WritableMap and sent as a direct event
     * with the given name to this view.
     */
    private void sendEvent(String name, Bundle bundle) {
        WritableMap event = JuseUtils.bundleToWritableMap(bundle);

        mEventEmitter.receiveEvent(getId(), name, event);
    }

    /////////////////////////////////////////////////////////////////////////////////
    //
    //                      直播拉流
    //
    /////////////////////////////////////////////////////////////////////////////////
    public void startPlay(final String rtmpUrl) {

        // Each call stops an earlier player, then builds a new one.
        stopPlay();
        mLivePlayer = new V2TXLivePlayerImpl(mContext);
        mLivePlayer.setRenderView(mTextureView);
        mLivePlayer.setObserver(new V2TXLivePlayerObserver() {
            @Override
            public void onConnected(V2TXLivePlayer player, Bundle extraInfo) {
                super.onConnected(player, extraInfo);
                sendEvent(Events.EVENT_CONNECTED.toString(), extraInfo);
                Log.d(TAG, "[Player] onConnected: player-" + player + " info-" + extraInfo);
            }

            @Override
            public void onError(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
                Log.d(TAG, "[Player] onError: player-" + player + " code-" + code + " msg-" + msg + " info-" + extraInfo);

                sendEvent(Events.EVENT_ERROR.toString(), extraInfo);
            }

            @Override
            public void onVideoLoading(V2TXLivePlayer player, Bundle extraInfo) {
                Log.i(TAG, "[Player] onVideoLoading: player-" + player + ", extraInfo-" + extraInfo);
                sendEvent(Events.EVENT_VIDEO_LOADING.toString(), extraInfo);
            }

            @Override
            public void onVideoPlaying(V2TXLivePlayer player, boolean firstPlay, Bundle extraInfo) {
                Log.i(TAG, "[Player] onVideoPlaying: player-" + player + " firstPlay-" + firstPlay + " info-" + extraInfo);

                // Unlike the Bundle-based events, this one carries only the firstPlay flag, not
                // the player's extra info.
                WritableMap event = Arguments.createMap();
                event.putBoolean("firstPlay", firstPlay);

                mEventEmitter.receiveEvent(getId(), Events.EVENT_VIDEO_PLAYING.toString(), event);
            }

            @Override
            public void onVideoResolutionChanged(V2TXLivePlayer player, int width, int height) {
                Log.i(TAG, "[Player] onVideoResolutionChanged: player-" + player + " width-" + width + " height-" + height);
                // Width and height are sent as ints, for example {width: 1280, height: 720} for a
                // 720p stream.
                WritableMap event = Arguments.createMap();
                event.putInt("width", width);
                event.putInt("height", height);
                mEventEmitter.receiveEvent(getId(), Events.EVENT_VIDEO_RESOLUTION_CHANGED.toString(), event);
            }

            @Override
            public void onWarning(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
                Log.d(TAG, "[Player] Override: player-" + player + ", i-" + code + ", s-" + msg);
                sendEvent(Events.EVENT_WARNING.toString(), extraInfo);
            }

            @Override
            public void onRenderVideoFrame(V2TXLivePlayer player, V2TXLiveDef.V2TXLiveVideoFrame frame) {
                super.onRenderVideoFrame(player, frame);
                Log.d(TAG, "[Player] onRenderVideoFrame: player-" + player + ", v2TXLiveVideoFrame-" + frame);
            }
        });

        int res = mLivePlayer.startPlay(rtmpUrl);
        if (res == 0) {
            mPlayFlag = true;

        }
        // The stored settings are applied after startPlay whatever its result, and res is only
        // used for the play flag and the log.
        if (mRotation != null) {
            mLivePlayer.setRenderRotation(mRotation);
        }
        if (mFillMode != null) {
            mLivePlayer.setRenderFillMode(mFillMode);
        }
        if (mVolume != null) {
            mLivePlayer.setPlayoutVolume(mVolume);
        }
        if (mVideoPaused) {
            mLivePlayer.pauseVideo();
        }
        Log.d(TAG, "startPlay : " + res);
    }

    public void stopPlay() {
        if (mLivePlayer != null) {
            if (mPlayFlag) {
                mLivePlayer.stopPlay();
            }
            // Dropping the reference leaves every control method below without a player until
            // startPlay runs again, which applies the settings they kept.
            mLivePlayer = null;
        }
    }
    /**
     * 获取当前播放状态
     */
    public int isPlaying() {
        // Returns the player's own int state, or 0 when no player exists.
        if (mLivePlayer != null) {
            return mLivePlayer.isPlaying();
        }
        return 0;
    }

    /**
     * 设置视频画面旋转角度
     */
    public void setRenderRotation(V2TXLiveDef.V2TXLiveRotation rotation) {
        // Stored first, so a later startPlay applies it even when no player exists now.
        mRotation = rotation;
        if (mLivePlayer != null) {
            mLivePlayer.setRenderRotation(rotation);
        }
    }

    /**
     * 设置视频画面填充模式
     */
    public void setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode) {
        mFillMode = mode;
        if (mLivePlayer != null) {
            mLivePlayer.setRenderFillMode(mode);
        }
    }

    /**
     * The paused flag survives restarts, so a player built while it is true starts with its video
     * paused.
     */
    public void pauseVideo() {
        mVideoPaused = true;
        if (mLivePlayer != null) {
            mLivePlayer.pauseVideo();
        }
    }

    public void resumeVideo() {
        mVideoPaused = false;
        if (mLivePlayer != null) {
            mLivePlayer.resumeVideo();
        }
    }

    /**
     * Does nothing without a player, and the request is not remembered for a later one.
     */
    public void snapshot() {
        if (mLivePlayer != null) {
            mLivePlayer.snapshot();
        }
    }

    /**
     * Audio pause is not stored in a field, so startPlay does not reapply it to a new player.
     */
    public void pauseAudio() {
        if (mLivePlayer != null) {
            mLivePlayer.pauseAudio();
        }
    }

    public void resumeAudio() {
        if (mLivePlayer != null) {
            mLivePlayer.resumeAudio();
        }
    }

    /**
     * 设置播放器音量
     *
     * @param volume 音量大小，取值范围0 - 100
     */
    public void setPlayoutVolume(int volume) {
        // The volume is clamped to 0..100 before the player sees it, so 150 becomes 100 and -5
        // becomes 0. With no player the value is kept for the player startPlay makes.
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }
        mVolume = volume;
        if (mLivePlayer != null) {
            mLivePlayer.setPlayoutVolume(volume);
        }
    }

    /**
     * Replaces the forwarding observer that startPlay installed, so the JS events stop for this
     * player. With no player the observer is dropped, and the next startPlay installs its own
     * again.
     */
    public void setObserver(V2TXLivePlayerObserver observer) {
        if (mLivePlayer != null) {
            mLivePlayer.setObserver(observer);
        }
    }

}
