// Stand-in for Tencent's live player (a player and renderer no registry serves for the JVM): the
// observer of a player's progress, only the members the app overrides.
package com.tencent.live2;

import android.os.Bundle;

/**
 * Receives a player's progress; each report does nothing unless overridden.
 */
public abstract class V2TXLivePlayerObserver {
    public void onConnected(V2TXLivePlayer player, Bundle extraInfo) {
    }

    public void onError(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
    }

    public void onWarning(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
    }

    public void onVideoLoading(V2TXLivePlayer player, Bundle extraInfo) {
    }

    public void onVideoPlaying(V2TXLivePlayer player, boolean firstPlay, Bundle extraInfo) {
    }

    public void onVideoResolutionChanged(V2TXLivePlayer player, int width, int height) {
    }

    public void onRenderVideoFrame(V2TXLivePlayer player, V2TXLiveDef.V2TXLiveVideoFrame videoFrame) {
    }
}
