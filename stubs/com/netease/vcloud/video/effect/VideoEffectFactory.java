// Stand-in for NetEase's beauty filter (no registry serves it; a renderer).
package com.netease.vcloud.video.effect;

/**
 * Stand-in for NetEase's beauty filter factory (not served by any registry).
 */
public class VideoEffectFactory {

    public static VideoEffect getVCloudEffect() {
        return new VideoEffect();
    }
}
