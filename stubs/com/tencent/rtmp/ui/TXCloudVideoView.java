// Stand-in for Tencent's live player (a player and renderer no registry serves for the JVM): its
// render view, a plain frame layout; the app only declares one.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view a player renders into.
 */
public class TXCloudVideoView extends FrameLayout {
    /**
     * Unlike Tencent's view, this stub has no constructor for XML layouts.
     */
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
