// Stand-in for Tencent's live player (a player and renderer no registry serves for the JVM): the
// player's value types, only those the app uses.
package com.tencent.live2;

/**
 * The live player's value types.
 */
public class V2TXLiveDef {

    /** Clockwise rotation of the rendered picture. */
    public enum V2TXLiveRotation {
        V2TXLiveRotation0,
        V2TXLiveRotation90,
        V2TXLiveRotation180,
        V2TXLiveRotation270
    }

    /** How the picture fills the render view: cropped to fill it, or fitted whole inside it. */
    public enum V2TXLiveFillMode {
        V2TXLiveFillModeFill,
        V2TXLiveFillModeFit
    }

    /** One decoded video frame; this stand-in decodes none. */
    public static class V2TXLiveVideoFrame {
    }
}
