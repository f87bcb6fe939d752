package com.alveno.nim.activity;

import android.os.Bundle;

import com.alveno.nim.R;
import com.netease.lava.nertc.sdk.NERtcEx;

/**
 * The call screen: BaseActivity's shared controls, with the settings read from the preferences
 * handed to the engine.
 */
public class CallActivity extends BaseActivity {

    /**
     * The engine's audio-mix observer, parameters and local audio and video switches are set
     * before any call starts on this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        initSharedUI();
        NERtcEx engine = NERtcEx.getInstance();
        engine.setAudioMixingObserver(this::audioMixFinished);
        engine.setParameters(mRtcParameters);
        // Local audio and video start on or off as the preferences read by BaseActivity say.
        engine.enableLocalAudio(mAutoStartAudio);
        engine.enableLocalVideo(mAutoStartVideo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the engine set up in onCreate; the next call screen sets it up again.
        NERtcEx.getInstance().release();
    }
}
