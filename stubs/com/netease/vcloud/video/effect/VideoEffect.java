// Stand-in for NetEase's beauty filter (no registry serves it; a renderer).
package com.netease.vcloud.video.effect;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for NetEase's beauty filter (not served by any registry, and a renderer): it draws
 * nothing; a filtered frame is its own output texture, which exists between init and unInit.
 */
public class VideoEffect {

    private static final String TAG = "VideoEffect";
    private static int lastTexture = 1000;

    public enum FilterType {
        clean
    }

    private int outputTexture;

    VideoEffect() {
    }

    public void init(Context context, boolean useFilter, boolean useBeauty) {
        outputTexture = ++lastTexture;
        Log.i(TAG, "init texture " + outputTexture);
    }

    public void setFilterLevel(float level) {
        Log.i(TAG, "setFilterLevel " + level);
    }

    public void setBeautyLevel(int level) {
        Log.i(TAG, "setBeautyLevel " + level);
    }

    public void setFilterType(FilterType type) {
        Log.i(TAG, "setFilterType " + type);
    }

    /**
     * Returns the texture holding the filtered frame.
     */
    public int filterTexture(int textureId, int width, int height) {
        if (outputTexture == 0) {
            throw new IllegalStateException("filter used outside init and unInit");
        }
        return outputTexture;
    }

    public void unInit() {
        Log.i(TAG, "unInit texture " + outputTexture);
        outputTexture = 0;
    }
}
