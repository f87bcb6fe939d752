package com.dravanex.scale.config;

import com.dravanex.scale.wsp.decoder.WspDecoderAdapter;

/**
 * Holds the decoder of the connected WSP (dual-mode) scale, null while none is connected.
 */
public class DecoderAdapterManager {

    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();

    private WspDecoderAdapter doubleWspDecoderAdapter;

    public static DecoderAdapterManager getInstance() {
        return INSTANCE;
    }

    public void setDoubleWspDecoderAdapter(WspDecoderAdapter doubleWspDecoderAdapter) {
        // Set null when the WSP scale disconnects, so this stays empty while none is connected.
        this.doubleWspDecoderAdapter = doubleWspDecoderAdapter;
    }
}
