/*
 * Base activity for the real-time audio/video screens. It loads every user setting from the
 * default shared preferences into fields and into an NERtcParameters set, keeps the window awake
 * and logs battery broadcasts. It also builds a shared panel of toggle buttons whose click
 * listeners drive the NERtcEx engine: audio mixing, sound effect, earback, volumes, beauty filter,
 * voice change, audio dump, screen capture, external video, mute and subscribe. The call order
 * matters. onCreate reads preferences first. Subclasses must call initSharedUI after their layout
 * is set, because it looks views up by id. onDestroy then stops the external source, the position
 * poll, the filter and the audio tracks before the superclass runs. Boolean and id fields such as
 * mAudioMixStart and mAudioEffectId are the shared state that decides which engine calls each
 * button or slider may make.
 */
package com.alveno.nim.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.alveno.nim.R;
import com.alveno.nim.external.ExternalTextureVideoSource;
import com.alveno.nim.external.ExternalVideoSource;
import com.alveno.nim.external.ExternalYuvVideoSource;
import com.alveno.nim.support.SoundTouchLifecycle;
import com.alveno.nim.support.UiKitBindingTextView;
import com.alveno.nim.support.UiKitButtons;
import com.alveno.nim.weiget.ToastCompat;
import com.netease.lava.api.Trace;
import com.netease.lava.nertc.sdk.NERtcEx;
import com.netease.lava.nertc.sdk.NERtcLiveStreamTaskOption;
import com.netease.lava.nertc.sdk.NERtcParameters;
import com.netease.lava.nertc.sdk.audio.NERtcAudioFormat;
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrame;
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrameObserver;
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrameRequestFormat;
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioEffectOption;
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioMixingOption;
import com.netease.lava.nertc.sdk.video.NERtcRemoteVideoStreamType;
import com.netease.lava.nertc.sdk.video.NERtcScreenConfig;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * 这是一个基础Activity 收敛了一些公共功能
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code that ties the screen-capture consent dialog to onActivityResult; results
     * carrying any other code are ignored there.
     */
    private static final int CAPTURE_PERMISSION_REQUEST_CODE = 1;

    // 音频参数
    protected int mAudioProfile;
    /**
     * Profile and scenario are parsed from preference strings in configFromPreference and left for
     * subclasses to read.
     */
    protected int mAudioScenario;
    /**
     * Record and playout volumes default to 100 and are replaced by the preference values when the
     * activity is created.
     */
    protected int mAudioRecordVolume = 100;
    protected int mAudioPlayoutVolume = 100;
    /**
     * Polling task that refreshes the mix position slider; startUpdateRunnable creates it once and
     * reuses it, and destroyAudioMix and onDestroy remove it from the handler.
     */
    private UpdateAudioMixRunnable mAudioMixRunnable;
    /**
     * Position slider of the mix panel only. initAudioMixUI stores it, and createAudioMix,
     * destroyAudioMix and the polling task use it without a null check, so they depend on
     * initSharedUI having run.
     */
    private AppCompatSeekBar mAudioMixSeekBar;
    /**
     * Send and playback volumes for the mix and the effect, cached from their sliders on every
     * move. They are used as start options for a new track and pushed to a running track when a
     * slider is released.
     */
    private int mAudioMixSendVolume = 100;
    private int mAudioMixPlayVolume = 100;
    private int mAudioEffectSendVolume = 100;
    private int mAudioEffectPlayVolume = 100;
    /**
     * Earback volume, passed to enableEarback when earback is switched on and to setEarbackVolume
     * when its slider is released.
     */
    private int mAudioLoopbackPlayVolume = 100;
    // 共享View组件
    protected View mAudioLoopbackLayout;
    /**
     * Panel containers found in initSharedUI. The mix and effect panels use the same child ids and
     * are told apart only by the root view passed to initAudioMixUI.
     */
    protected View mAudioMixLayout;
    protected View mAudioEffectLayout;
    protected View mAudioRecordLayout;
    protected View mAudioPlayoutLayout;

    /**
     * Label and slider for the recording volume; the label follows every move, and the engine gets
     * the value only on release.
     */
    protected TextView mAudioRecordText;
    protected SeekBar mAudioRecordSeekbar;

    /**
     * Label and slider for the playback volume, handled the same way as the recording pair.
     */
    protected TextView mAudioPlayoutText;
    protected SeekBar mAudioPlayoutSeekbar;

    // RTC 配置参数
    protected boolean mAutoStartAudio;
    /**
     * Auto-start flags come from preferences with a default of false.
     */
    protected boolean mAutoStartVideo;

    /**
     * Auto-subscribe flags default to true and are overwritten from preferences; the audio flag is
     * also copied into mRtcParameters.
     */
    protected boolean mAutoSubscribeAudio = true;
    protected boolean mAutoSubscribeVideo = true;

    // rtc参数配置
    protected NERtcParameters mRtcParameters;

    // 视频参数
    protected int mVideoScaleType;
    protected int mVideoProfile; // 视频参数
    /**
     * Screen profile parsed from preferences with default 4.
     */
    private int mScreenProfile;  // 屏幕参数
    /**
     * Stays high unless the preference resolves to 1. Preference 0 gives high, 1 gives low, and
     * any other number keeps the current value.
     */
    protected NERtcRemoteVideoStreamType mSubVideoStreamType = NERtcRemoteVideoStreamType.kNERtcRemoteVideoStreamTypeHigh;
    protected boolean mFrontCamera; // 是否启动前置摄像头
    protected boolean enableActiveSpeaker; //  是否活跃检测
    /**
     * Number of users for the multi-user demo, from preferences with default 6.
     */
    protected int mMultiDemoUsers;
    protected int mVideoCropMode; // 视频剪切模式

    /**
     * Effect track id. A negative value means no effect is playing. createAudioEffect sets it to 1
     * on start, and destroyAudioEffect puts it back to -1.
     */
    private int mAudioEffectId = -1;

    /**
     * Loop count for the mix track, parsed from preferences with default 1.
     */
    private int mAudioMixLoopCount = 1;
    /**
     * Mix file path; when it is empty the play button only shows a toast.
     */
    private String mAudioMixPath;
    private boolean mAudioMixPlay;
    private boolean mAudioMixSend;
    /**
     * True only after startAudioMixing returned 0. It gates the pause button, the volume and seek
     * sliders and the position poll.
     */
    private boolean mAudioMixStart;
    /**
     * Flipped by the pause button and reset to false by destroyAudioMix.
     */
    private boolean mAudioMixPause;

    /**
     * Effect settings mirror the mix settings, but the effect has no start flag; mAudioEffectId
     * tells whether it is playing.
     */
    private int mAudioEffectLoopCount = 1;
    private String mAudioEffectPath;
    private boolean mAudioEffectPlay;
    private boolean mAudioEffectSend;
    private boolean mAudioEffectPause;

    // 外部视频参数
    private int mExternalVideoType;
    /**
     * External video path and geometry come from preferences. Width, height, fps and rotation are
     * parsed only when their strings are non-empty, otherwise they stay 0.
     */
    private String mExternalVideoPath;
    private int mExternalVideoWidth;
    private int mExternalVideoHeight;
    private int mExternalVideoFps;
    private int mExternalVideoRotation;
    /**
     * Non-null while external frames are being fed; cleared when the toggle is switched off and in
     * onDestroy.
     */
    private ExternalVideoSource mExternalVideoSource;


    /**
     * Battery receiver, created once and reused across register calls, and set back to null when
     * it is unregistered.
     */
    private BroadcastReceiver batteryReceiver;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the looper of the
     * thread running onCreate.
     */
    private Handler mUIHandler;
    /**
     * Beauty effect, created on the first filtered frame and released through the engine's GL
     * thread.
     */
    private VideoEffect mEffect;


    /**
     * for test soundtouch
     */
    SoundTouchLifecycle soundTouchRecord = new SoundTouchLifecycle();
    /**
     * Both SoundTouch processors are added as lifecycle observers in onCreate. The record one
     * processes captured frames and the playback one processes played frames during voice change.
     */
    SoundTouchLifecycle soundTouchPlayback = new SoundTouchLifecycle();

    /**
     * Setup order: window flags, then preferences, then the handler, the battery receiver and the
     * lifecycle observers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕唤醒
        setScreenOnFlag();
        // Must run before anything reads the configuration fields or mRtcParameters.
        configFromPreference(PreferenceManager.getDefaultSharedPreferences(this));
        // Handler used for the mix-position poll; it must exist before any audio mixing can start.
        mUIHandler = new Handler();
        registerBatteryReceiver();
        getLifecycle().addObserver(soundTouchRecord);
        getLifecycle().addObserver(soundTouchPlayback);
    }

    /**
     * Teardown runs before super.onDestroy, so every engine call below still happens while the
     * activity is alive.
     */
    @Override
    protected void onDestroy() {
        // Stop feeding external frames first so the source no longer pushes frames during
        // teardown.
        if (mExternalVideoSource != null) {
            mExternalVideoSource.stop();
            mExternalVideoSource = null;
        }

        // These flags stop the polling task from updating the slider even if it runs once more.
        mAudioMixStart = false;
        mAudioMixPause = true;
        mAudioEffectPause = true;

        // Removing the named runnable and then clearing all callbacks and messages leaves nothing
        // queued on this handler.
        if (mAudioMixRunnable != null) {
            mUIHandler.removeCallbacks(mAudioMixRunnable);
        }
        mUIHandler.removeCallbacksAndMessages(null);

        // The filter is released before the audio tracks; destroyAudioMix then stops mixing and
        // resets the slider, and destroyAudioEffect stops the effect.
        releaseEffect();
        destroyAudioMix();
        destroyAudioEffect();
        mAudioEffectId = -1;
        // Unregistering here pairs with the registration made in onCreate.
        unRegisterBatteryReceiver();

        // Superclass teardown is kept last so the cleanup above can still use the activity.
        super.onDestroy();
    }

    // UI相关
    protected void showToast(final String msg) {
        // Wrapped in runOnUiThread so engine callbacks on other threads can call it. The toast
        // uses the application context.
        runOnUiThread(() -> ToastCompat.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
    }


    /**
     * 视频滤镜开关
     *
     * @param add
     */
    private void openFilter(boolean add) {
        // Registers a frame callback in both cases. With add true, each frame lazily creates the
        // effect and has its texture id replaced by the filtered texture; with add false, frames
        // pass untouched. The callback's boolean result is add.
        NERtcEx.getInstance().setVideoCallback(videoFrame -> {
            if (add) {
                createEffect();
                videoFrame.textureId = mEffect.filterTexture(videoFrame.textureId, videoFrame.width, videoFrame.height);
            }
            return add;
        }, false);
    }

    /**
     * Does nothing when no effect exists. Otherwise it first removes the frame callback so no new
     * frame reaches the effect, then queues unInit and the nulling of mEffect on the engine's GL
     * thread.
     */
    private void releaseEffect() {
        if (mEffect != null) {
            NERtcEx.getInstance().setVideoCallback(null, false);
            NERtcEx.getInstance().postOnGLThread(() -> {
                mEffect.unInit();
                mEffect = null;
            });
        }
    }

    /**
     * 电量信号采集
     */
    private void registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered
        // right after registration and again on each change.
        if (batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // getIntProperty needs API 21, so the log is written only on Lollipop or
                        // later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Missing extras read as 0, so a broadcast without them logs zeros
                            // rather than failing.
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                            BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
                            // BATTERY_PROPERTY_CURRENT_NOW is the instantaneous battery current in
                            // microamperes.
                            int now = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                            // Locale.CHINA only fixes the digit formatting of the log line under
                            // tag nertc_battery. Any exception in this block is caught and
                            // dropped.
                            Trace.i("nertc_battery", String.format(Locale.CHINA, "level: %d, voltage: %d, temperature: %d, now: %d",
                                    level, voltage, temperature, now));
                        }
                    } catch (Exception e) {

                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    /**
     * Nulling the field makes a second call a no-op, so unregisterReceiver is never called twice
     * for the same instance.
     */
    private void unRegisterBatteryReceiver() {
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    /**
     * Initialises the effect only on first use, with filter level 0.5, beauty level 5 and the
     * clean filter type.
     */
    private void createEffect() {
        if (mEffect == null) {
            mEffect = VideoEffectFactory.getVCloudEffect();
            mEffect.init(getApplicationContext(), true, true);
            mEffect.setFilterLevel(0.5f);
            mEffect.setBeautyLevel(5);
            mEffect.setFilterType(VideoEffect.FilterType.clean);
        }
    }

    /**
     * Reason 1 is reported as a playback error with a toast and leaves all state untouched. For
     * other reasons, id -1 is the mix track and resets the mix panel, while an id equal to
     * mAudioEffectId resets the effect panel. For example, id 1 with reason 0 while mAudioEffectId
     * is 1 stops the effect; id -1 with reason 1 shows the mix error text.
     */
    protected void audioMixFinished(long id, int reason) {
        if (reason == 1) {
            showToast((id != -1L && id == mAudioEffectId ? "音效播放出错： " : "伴音播放出错： ") + reason);
        } else if (id == -1L) {
            destroyAudioMix();
            ((Button) mAudioMixLayout.findViewById(R.id.audio_mix_play)).setText("开始");
            ((Button) mAudioMixLayout.findViewById(R.id.audio_mix_pause)).setText("暂停");
        } else if (id == mAudioEffectId) {
            destroyAudioEffect();
            ((Button) mAudioEffectLayout.findViewById(R.id.audio_mix_play)).setText("开始");
            ((Button) mAudioEffectLayout.findViewById(R.id.audio_mix_pause)).setText("暂停");
        }
    }

    /**
     * Must run after the content view holding these ids is set. Each registered toggle's click
     * listener returns the new state, and some listeners return the old state to refuse the
     * change.
     */
    protected void initSharedUI() {

        // The five panel containers are found before the init helpers below, which attach
        // listeners to their children.
        mAudioLoopbackLayout = findViewById(R.id.audio_loopback_layout);
        mAudioMixLayout = findViewById(R.id.audio_mix_layout);
        mAudioEffectLayout = findViewById(R.id.audio_effect_layout);
        mAudioRecordLayout = findViewById(R.id.audio_record_layout);
        mAudioPlayoutLayout = findViewById(R.id.audio_playout_layout);

        // These three set up the slider listeners; the mix and effect panels are initialised next
        // with mix true and false.
        initAudioLoopbackUI();
        initAudioRecordVolumeUI();
        initAudioPlayoutVolumeUI();

        // 伴音状态和音效状态更新
        initAudioMixUI(mAudioMixLayout, true);
        // The effect panel gets the same listeners as the mix panel, with mix set to false.
        initAudioMixUI(mAudioEffectLayout, false);
        // The toggle state only flips. Visibility is decided by audioMixUI from the panel's
        // current visibility, so the state and the visibility can drift apart when another panel
        // button hides the view.
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setTitleFunc(open -> "伴音")
                        .setDefault(false)
                        .setClickListener((open, view) -> {
                            audioMixUI();
                            return !open;
                        })
                );

        // Same pattern for the effect panel, through audioEffectUI.
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setTitleFunc(open -> "音效")
                        .setDefault(false)
                        .setClickListener((open, view) -> {
                            audioEffectUI();
                            return !open;
                        })
                );

        // 耳返更新
        getUiKitButtons()
                .add(this, "audio_loopback", new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "耳返关" : "耳返开")
                        .setClickListener((open, view) -> {
                            // Passes the cached earback volume when switching on. The state
                            // listener shows the loopback volume panel only while earback is on,
                            // and the "audio_loopback" key lets other code find this toggle.
                            NERtcEx.getInstance().enableEarback(!open, mAudioLoopbackPlayVolume);
                            return !open;
                        })
                        .setStateListener((open, view) -> mAudioLoopbackLayout.setVisibility(open ? View.VISIBLE : View.GONE))
                );


        // 采集音量
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setTitleFunc((open) -> "采集音量")
                        .setDefault(false)
                        .setClickListener((open, view) -> {
                            // Shows or hides the recording volume panel and hides every other
                            // panel.
                            audioRecordVolumeUI();
                            return !open;
                        })
                );


        // 播放音量
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setTitleFunc((open) -> "播放音量")
                        .setDefault(false)
                        .setClickListener((open, view) -> {
                            // Shows or hides the playback volume panel and hides every other
                            // panel.
                            audioPlayoutVolumeUI();
                            return !open;
                        })
                );

        // 美颜开关更新
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "关闭美颜" : "打开美颜")
                        .setClickListener((open, view) -> {
                            // Turning on installs the filtering callback; turning off installs a
                            // pass-through callback, while releaseEffect frees the effect only in
                            // onDestroy.
                            openFilter(!open);
                            return !open;
                        })
                );


        // 变声模式：0 关，1 采集，2 播放，3 采集和播放
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Integer>()
                        .setDefault(0)
                        .setTitleFunc((mode) -> {
                            // Titles follow the mode numbers: 1 capture, 2 playback, 3 both, and
                            // anything else reads as off.
                            String str = "NOW:变声关";
                            switch (mode) {
                                case 3:
                                    str = "NOW:采播变声";
                                    break;
                                case 2:
                                    str = "NOW:播放变声";
                                    break;
                                case 1:
                                    str = "NOW:采集变声";
                                    break;
                            }
                            return str;
                        })
                        .setClickListener((mode, view) -> {
                            // Cycles 0→1→2→3→0; for example, a click in mode 3 goes back to 0 and
                            // removes the observer.
                            int nextMode = (mode + 1) % 4;
                            // Captured frames are requested as stereo at 44100 Hz; this is set on
                            // every click, including the one that turns voice change off.
                            NERtcAudioFrameRequestFormat recordFormat = new NERtcAudioFrameRequestFormat();
                            recordFormat.setChannels(2);
                            recordFormat.setSampleRate(44100);
                            NERtcEx.getInstance().setRecordingAudioFrameParameters(recordFormat);
                            // Played frames are requested as mono at 16000 Hz.
                            NERtcAudioFrameRequestFormat playbackFormat = new NERtcAudioFrameRequestFormat();
                            playbackFormat.setChannels(1);
                            playbackFormat.setSampleRate(16000);
                            NERtcEx.getInstance().setPlaybackAudioFrameParameters(playbackFormat);


                            // A null observer in mode 0 detaches processing. Each listener
                            // captures the final nextMode, so a new observer is built per click
                            // rather than reading a shared field.
                            NERtcAudioFrameObserver observer = nextMode == 0 ? null : new NERtcAudioFrameObserver() {
                                @Override
                                public void onRecordFrame(NERtcAudioFrame audioFrame) {
                                    // Only modes 1 and 3 change captured audio.
                                    if (nextMode == 1 || nextMode == 3) {
                                        NERtcAudioFormat format = audioFrame.getFormat();
                                        // 可能是 null
                                        ByteBuffer data = audioFrame.getData();
                                        if (format != null && data != null) {
                                            // Rewind so the processor reads the frame from
                                            // position 0 no matter where the buffer position was
                                            // left.
                                            data.rewind();
                                            // Byte length of one frame, e.g. 2 channels × 2 bytes
                                            // per sample × 441 samples per channel = 1764 bytes.
                                            int singleDataLen = format.getChannels() * format.getBytesPerSample() * format.getSamplesPerChannel();
                                            soundTouchRecord.processBuffer(data, singleDataLen, format.getBytesPerSample(), format.getSampleRate(), format.getChannels());
                                        }
                                    }
                                }

                                @Override
                                public void onPlaybackFrame(NERtcAudioFrame audioFrame) {
                                    // Only modes 2 and 3 change played audio.
                                    if (nextMode == 2 || nextMode == 3) {
                                        NERtcAudioFormat format = audioFrame.getFormat();
                                        // 可能是 null
                                        ByteBuffer data = audioFrame.getData();
                                        if (format != null && data != null) {
                                            data.rewind();
                                            // Same length rule as for recording, e.g. 1 channel ×
                                            // 2 bytes × 160 samples = 320 bytes.
                                            int singleDataLen = format.getChannels() * format.getBytesPerSample() * format.getSamplesPerChannel();
                                            soundTouchPlayback.processBuffer(data, singleDataLen, format.getBytesPerSample(), format.getSampleRate(), format.getChannels());
                                        }
                                    }
                                }

                                // Mixed and per-user frames are not processed.
                                @Override
                                public void onMixedAudioFrame(NERtcAudioFrame audioFrame) {
                                }

                                @Override
                                public void onPlaybackAudioFrameBeforeMixingWithUserID(long userID, NERtcAudioFrame audioFrame) {
                                }
                            };
                            // Replaces any earlier observer, so only the newest mode is active.
                            NERtcEx.getInstance().setAudioFrameObserver(observer);
                            // The returned mode becomes the new state and selects the title.
                            return nextMode;
                        })
                );


        // 录音按钮
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "录音关" : "录音开")
                        .setClickListener((open, view) -> {
                            // State false means no dump is running, so the click starts one; state
                            // true stops it.
                            if (!open) {
                                NERtcEx.getInstance().startAudioDump();
                                showToast("录音开始");
                            } else {
                                NERtcEx.getInstance().stopAudioDump();
                                showToast("录音结束");
                            }
                            return !open;
                        })
                );

        // 屏幕录制按钮
        getUiKitButtons()
                .add(this, "screen_cast", new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "屏幕录制关" : "屏幕录制开")
                        .setClickListener((open, view) -> {
                            // Switching on only opens the consent dialog. The state becomes true
                            // at once, and onActivityResult sets it back to false if the user
                            // declines.
                            changeScreenCastCapturer(!open);
                            return !open;
                        })
                );
        // 外部视频窗口切换
        getUiKitButtons()
                .add(this, "external_video", new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "外部视频关" : "外部视频开")
                        .setClickListener((open, view) -> {
                            // Returning the old state leaves the toggle unchanged when, on
                            // opening, the configured file or its parameters are rejected.
                            if (!open && !isValidExternalFile()) {
                                // The toggle stays off and no engine call is made.
                                showToast("外部视频参数设置错误！");
                                return open;
                            }
                            // Switches the local video between the external file source and the
                            // normal capture.
                            changeExternalVideo(!open);
                            return !open;
                        })
                );

        // 实时音量
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "关闭实时音量" : "开启实时音量")
                        .setClickListener((open, view) -> {
                            // In a meeting with active speaker on, volume indication must stay
                            // enabled, so the state is kept.
                            if (isMeeting() && enableActiveSpeaker) {
                                showToast("Active Speaker 模式 ， 不能关闭实时音量！");
                                return open;
                            }
                            // Volume reports come every 500 ms while enabled; clearVolumeUI lets
                            // subclasses reset their volume displays.
                            NERtcEx.getInstance().enableAudioVolumeIndication(!open, 500);
                            clearVolumeUI();
                            return !open;
                        })
                );

        // 发送音频
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "unMuteAudio" : "muteAudio")
                        .setClickListener((open, view) -> {
                            // State true means local audio sending is muted; the click passes the
                            // inverted state.
                            NERtcEx.getInstance().muteLocalAudioStream(!open);
                            return !open;
                        })
                );

        // 发送视频
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "unMuteVideo" : "muteVideo")
                        .setClickListener((open, view) -> {
                            // Same pattern for local video sending.
                            NERtcEx.getInstance().muteLocalVideoStream(!open);
                            return !open;
                        })
                );

        // 开启麦克风
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "unMuteMic" : "muteMic")
                        .setClickListener((open, view) -> {
                            // Mutes or unmutes the recording device itself, not the sent stream.
                            NERtcEx.getInstance().setRecordDeviceMute(!open);
                            return !open;
                        })
                );
        // 开启扬声器
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setDefault(false)
                        .setTitleFunc((open) -> open ? "unMuteSpeaker" : "muteSpeaker")
                        .setClickListener((open, view) -> {
                            // Mutes or unmutes the playout device.
                            NERtcEx.getInstance().setPlayoutDeviceMute(!open);
                            return !open;
                        })
                );
        // 接收音频
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setDefault(true)
                        .setTitleFunc((open) -> open ? "unSubAllAudio" : "subAllAudio")
                        .setClickListener((open, view) -> {
                            // The default of true means all remote audio starts subscribed, so the
                            // first click passes false and unsubscribes.
                            NERtcEx.getInstance().subscribeAllRemoteAudioStreams(!open);
                            return !open;
                        })
                );

        // 上传日志
        getUiKitButtons()
                .add(this, new UiKitBindingTextView<Boolean>()
                        .setDefault(null)
                        .setTitleFunc((o) -> "上传日志")
                        .setClickListener((o, view) -> {
                            // The null state is returned unchanged, so this is a one-shot action
                            // button with no toggle state.
                            NERtcEx.getInstance().uploadSdkInfo();
                            showToast("日志上传中...");
                            return o;
                        })
                );

    }

    private void mockCrash() {
        int i = 0;
        Log.i("MockCrash", "mock test : " + 8 / i);
    }


    /**
     * 切换屏幕录制
     */
    private void changeScreenCastCapturer(boolean open) {
        // Stopping screen capture re-enables local video; starting only requests consent, and the
        // capture itself begins in onActivityResult.
        if (!open) {
            NERtcEx.getInstance().stopScreenCapture();
            NERtcEx.getInstance().enableLocalVideo(true);
        } else {
            startScreenCapture();
        }
    }

    /**
     * 判断配置的视频文件是否有效
     *
     * @return 是否有效
     */
    private boolean isValidExternalFile() {
        // The file must exist and be readable. Type 2 needs nothing else. Other types also need
        // positive width, height and fps and a rotation of 0, 90, 180 or 270. For example, 640×480
        // at 15 fps with rotation 90 passes, while rotation 45 or fps 0 fails.
        File videoFile = new File(mExternalVideoPath);
        if (!videoFile.exists() || !videoFile.canRead()) {
            return false;
        }
        if (mExternalVideoType != 2) {
            if (mExternalVideoWidth <= 0 || mExternalVideoHeight <= 0 || mExternalVideoFps <= 0) {
                return false;
            }
            if (mExternalVideoRotation != 0 && mExternalVideoRotation != 90
                    && mExternalVideoRotation != 180 && mExternalVideoRotation != 270) {
                return false;
            }
        }
        return true;
    }

    /**
     * Local video is disabled around the source switch and enabled again afterwards, in both
     * directions. The external source starts feeding only after video is back on. Switching off
     * stops the feed before the engine goes back to its own source.
     */
    private void changeExternalVideo(boolean open) {
        if (open) {
            NERtcEx.getInstance().enableLocalVideo(false);
            NERtcEx.getInstance().setExternalVideoSource(true);
            if (mExternalVideoType == 2) {
                // Type 2 uses the texture source, which also gets the activity; every other type
                // uses the YUV source with the validated geometry.
                mExternalVideoSource = new ExternalTextureVideoSource(mExternalVideoPath, this);
            } else {
                mExternalVideoSource = new ExternalYuvVideoSource(mExternalVideoType, mExternalVideoPath, mExternalVideoWidth,
                        mExternalVideoHeight, mExternalVideoFps, mExternalVideoRotation);
            }
            NERtcEx.getInstance().enableLocalVideo(true);
            mExternalVideoSource.start();
        } else {
            // The null check lets switching off work even when no source was created.
            if (mExternalVideoSource != null) {
                mExternalVideoSource.stop();
                mExternalVideoSource = null;
            }
            NERtcEx.getInstance().enableLocalVideo(false);
            NERtcEx.getInstance().setExternalVideoSource(false);
            NERtcEx.getInstance().enableLocalVideo(true);
        }
    }

    /**
     * createScreenCaptureIntent opens the system consent dialog, and its result comes back to
     * onActivityResult with the request code.
     */
    private void startScreenCapture() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getApplication().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, CAPTURE_PERMISSION_REQUEST_CODE);
    }


    /**
     * Handles only the screen-capture consent result; other requests return at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 录屏授权结果
        if (requestCode != CAPTURE_PERMISSION_REQUEST_CODE) {
            return;
        }
        // On refusal the screen_cast toggle is set back to false, because its click listener
        // already switched it on.
        if (resultCode != RESULT_OK) {
            showToast("你拒绝了录屏请求！");
            UiKitBindingTextView<Boolean> button = getUiKitButtons().find("screen_cast", Boolean.class);
            button.setState(false);
            return;
        }
        // Local video is disabled before the screen capture starts with a default config and the
        // consent intent; onStop shows a toast when the projection ends.
        NERtcEx.getInstance().enableLocalVideo(false);
        NERtcScreenConfig config = new NERtcScreenConfig();
        // 屏幕采集参数配置
        NERtcEx.getInstance().startScreenCapture(config, data, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                showToast("录屏已停止");
            }
        });
        // Confirms the screen_cast toggle as on once capture has been started.
        UiKitBindingTextView<Boolean> button = getUiKitButtons().find("screen_cast", Boolean.class);
        button.setState(true);
    }


    /**
     * The label and the cached volume follow every move, and the engine gets the volume only when
     * the thumb is released.
     */
    private void initAudioLoopbackUI() {

        final TextView audioLoopbackVolume = findViewById(R.id.audio_loopback_volume);
        final AppCompatSeekBar audioLoopbackVolumeSeekbar = findViewById(R.id.audio_loopback_volume_seekbar);
        audioLoopbackVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioLoopbackVolume.setText(String.valueOf(progress));
                mAudioLoopbackPlayVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                NERtcEx.getInstance().setEarbackVolume(mAudioLoopbackPlayVolume);
            }
        });
    }

    /**
     * The label follows the slider, and the released position is applied as the recording signal
     * volume.
     */
    private void initAudioRecordVolumeUI() {
        mAudioRecordText = findViewById(R.id.audio_record_volume);
        mAudioRecordSeekbar = findViewById(R.id.audio_record_volume_seekbar);
        mAudioRecordSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAudioRecordText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                NERtcEx.getInstance().adjustRecordingSignalVolume(mAudioRecordSeekbar.getProgress());
            }
        });
    }

    /**
     * The label follows the slider, and the released position is applied as the playback signal
     * volume.
     */
    private void initAudioPlayoutVolumeUI() {
        mAudioPlayoutText = findViewById(R.id.audio_playout_volume);
        mAudioPlayoutSeekbar = findViewById(R.id.audio_playout_volume_seekbar);
        mAudioPlayoutSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAudioPlayoutText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                NERtcEx.getInstance().adjustPlaybackSignalVolume(mAudioPlayoutSeekbar.getProgress());
            }
        });
    }


    /**
     * Wires one panel layout for either the mix (mix true) or the effect (mix false). Every
     * listener branches on mix and gates engine calls on the matching started state.
     */
    private void initAudioMixUI(View root, boolean mix) {
        final Button play = root.findViewById(R.id.audio_mix_play);
        play.setOnClickListener((v) -> {
            if (mix) {
                // 伴音
                if (TextUtils.isEmpty(mAudioMixPath)) {
                    showToast("未设置伴音文件");
                    return;
                }
                // Play toggles between starting and stopping. The label is set from the state
                // afterwards, so a failed start leaves "开始".
                if (!mAudioMixStart) {
                    createAudioMix();
                } else {
                    destroyAudioMix();
                }
                play.setText(mAudioMixStart ? "结束" : "开始");
            } else {
                // 音效
                if (TextUtils.isEmpty(mAudioEffectPath)) {
                    showToast("未设置音效文件");
                    return;
                }
                // A negative id means nothing is playing, so the click starts the effect;
                // otherwise it stops it.
                if (mAudioEffectId < 0) {
                    createAudioEffect();
                } else {
                    destroyAudioEffect();
                }
                play.setText(mAudioEffectId < 0 ? "开始" : "结束");
            }
            // Starting or stopping leaves the track unpaused.
            ((Button) root.findViewById(R.id.audio_mix_pause)).setText("暂停");
        });
        // Pause works only on a started track; each click flips the pause flag and calls pause or
        // resume to match.
        final Button pause = root.findViewById(R.id.audio_mix_pause);
        pause.setOnClickListener((v) -> {
            if (mix) {
                // 伴音
                if (!mAudioMixStart) {
                    showToast("伴音未开始");
                    return;
                }
                mAudioMixPause = !mAudioMixPause;
                if (mAudioMixPause) {
                    NERtcEx.getInstance().pauseAudioMixing();
                } else {
                    NERtcEx.getInstance().resumeAudioMixing();
                }
                pause.setText(mAudioMixPause ? "继续" : "暂停");
            } else {
                // 音效
                if (mAudioEffectId < 0) {
                    showToast("音效未开始");
                    return;
                }
                mAudioEffectPause = !mAudioEffectPause;
                if (mAudioEffectPause) {
                    NERtcEx.getInstance().pauseEffect(mAudioEffectId);
                } else {
                    NERtcEx.getInstance().resumeEffect(mAudioEffectId);
                }
                pause.setText(mAudioEffectPause ? "继续" : "暂停");
            }
        });
        // Send volume: the cached value is updated even while nothing plays, so the next start
        // uses it. A running track gets the value on release.
        final TextView audioMixSendVolume = root.findViewById(R.id.audio_mix_send_volume);
        final AppCompatSeekBar audioMixSendVolumeSeekbar = root.findViewById(R.id.audio_mix_send_volume_seekbar);
        audioMixSendVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioMixSendVolume.setText(String.valueOf(progress));
                // The cache is written on every move, but the engine gets the value only on
                // release.
                if (mix) {
                    mAudioMixSendVolume = progress;
                } else {
                    mAudioEffectSendVolume = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mix) {
                    ///< 伴音
                    if (mAudioMixStart) {
                        NERtcEx.getInstance().setAudioMixingSendVolume(mAudioMixSendVolume);
                    }
                } else {
                    ///< 音效
                    if (mAudioEffectId >= 0) {
                        NERtcEx.getInstance().setEffectSendVolume(mAudioEffectId, mAudioEffectSendVolume);
                    }
                }
            }
        });
        // Playback volume follows the same cache-then-apply-on-release rule as the send volume.
        final TextView audioMixPlayVolume = root.findViewById(R.id.audio_mix_play_volume);
        final AppCompatSeekBar audioMixPlayVolumeSeekbar = root.findViewById(R.id.audio_mix_play_volume_seekbar);
        audioMixPlayVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioMixPlayVolume.setText(String.valueOf(progress));
                if (mix) {
                    mAudioMixPlayVolume = progress;
                } else {
                    mAudioEffectPlayVolume = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mix) {
                    ///< 伴音
                    if (mAudioMixStart) {
                        NERtcEx.getInstance().setAudioMixingPlaybackVolume(mAudioMixPlayVolume);
                    }
                } else {
                    ///< 音效
                    if (mAudioEffectId >= 0) {
                        NERtcEx.getInstance().setEffectPlaybackVolume(mAudioEffectId, mAudioEffectPlayVolume);
                    }
                }
            }
        });
        // Position: only the mix seeks, and only while started; in the effect panel this slider
        // just updates its label.
        final TextView audioMixPosition = root.findViewById(R.id.audio_mix_play_position);
        final AppCompatSeekBar audioMixPositionSeekbar = root.findViewById(R.id.audio_mix_play_position_seekbar);
        audioMixPositionSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioMixPosition.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mix && mAudioMixStart) {
                    NERtcEx.getInstance().setAudioMixingPosition(seekBar.getProgress());
                }
            }
        });
        // Only the mix position slider is kept for polling and resets.
        if (mix) {
            mAudioMixSeekBar = audioMixPositionSeekbar;
        }
    }

    /**
     * Hides the effect panel and flips the mix panel's visibility.
     */
    private void audioMixUI() {
        mAudioEffectLayout.setVisibility(View.GONE);
        mAudioMixLayout.setVisibility(mAudioMixLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the mix panel and flips the effect panel's visibility.
     */
    private void audioEffectUI() {
        mAudioMixLayout.setVisibility(View.GONE);
        mAudioEffectLayout.setVisibility(mAudioEffectLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the mix, effect, loopback and playout panels, then flips the recording panel.
     */
    private void audioRecordVolumeUI() {
        mAudioEffectLayout.setVisibility(View.GONE);
        mAudioMixLayout.setVisibility(View.GONE);
        mAudioLoopbackLayout.setVisibility(View.GONE);

        mAudioPlayoutLayout.setVisibility(View.GONE);

        mAudioRecordLayout.setVisibility(mAudioRecordLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the mix, effect, loopback and recording panels, then flips the playout panel.
     */
    private void audioPlayoutVolumeUI() {
        mAudioEffectLayout.setVisibility(View.GONE);
        mAudioMixLayout.setVisibility(View.GONE);
        mAudioLoopbackLayout.setVisibility(View.GONE);

        mAudioRecordLayout.setVisibility(View.GONE);

        mAudioPlayoutLayout.setVisibility(mAudioPlayoutLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }


    /**
     * Creates the polling task on first use and posts it; later starts post the same instance
     * again.
     */
    private void startUpdateRunnable() {
        if (mAudioMixRunnable == null) {
            mAudioMixRunnable = new UpdateAudioMixRunnable();
            mUIHandler.post(mAudioMixRunnable);
        } else {
            mUIHandler.post(mAudioMixRunnable);
        }
    }

    /**
     * Reschedules itself before doing any work, so it runs every 100 ms until the handler's
     * callbacks are removed.
     */
    private class UpdateAudioMixRunnable implements Runnable {

        @Override
        public void run() {
            mUIHandler.postDelayed(this, 100);
            if (mAudioMixStart && !mAudioMixPause) {
                // Only a started, unpaused mix moves the slider; the engine's long position is
                // cast to int for the slider.
                mAudioMixSeekBar.setProgress((int) NERtcEx.getInstance().getAudioMixingCurrentPosition());
            }
        }
    }

    /**
     * Builds start options from the preference path, play and send switches, loop count and the
     * cached slider volumes.
     */
    private void createAudioMix() {
        NERtcCreateAudioMixingOption option = new NERtcCreateAudioMixingOption();
        option.path = mAudioMixPath;
        option.playbackEnabled = mAudioMixPlay;
        option.playbackVolume = mAudioMixPlayVolume;
        option.sendEnabled = mAudioMixSend;
        option.sendVolume = mAudioMixSendVolume;
        option.loopCount = mAudioMixLoopCount;
        int code = NERtcEx.getInstance().startAudioMixing(option);
        // Return code 0 means the mix started; the track duration becomes the slider maximum so
        // positions map one to one.
        if (code == 0) {
            mAudioMixSeekBar.setMax((int) NERtcEx.getInstance().getAudioMixingDuration());
            mAudioMixStart = true;
            startUpdateRunnable();
        } else {
            showToast("创建伴音失败: " + code);
        }
    }

    /**
     * Stops the engine mix without checking the state, stops the poll, and resets the flags and
     * the slider to 0.
     */
    private void destroyAudioMix() {
        NERtcEx.getInstance().stopAudioMixing();
        if (mAudioMixRunnable != null) {
            mUIHandler.removeCallbacks(mAudioMixRunnable);
        }
        mAudioMixStart = false;
        mAudioMixSeekBar.setProgress(0);
        mAudioMixPause = false;
    }

    /**
     * Always uses effect id 1. The id is set before playEffect and put back to -1 on a non-zero
     * return code, so a failed start looks like "not playing".
     */
    private void createAudioEffect() {
        NERtcCreateAudioEffectOption option = new NERtcCreateAudioEffectOption();
        option.path = mAudioEffectPath;
        option.playbackEnabled = mAudioEffectPlay;
        option.playbackVolume = mAudioEffectPlayVolume;
        option.sendEnabled = mAudioEffectSend;
        option.sendVolume = mAudioEffectSendVolume;
        option.loopCount = mAudioEffectLoopCount;
        mAudioEffectId = 1;
        int code = NERtcEx.getInstance().playEffect(mAudioEffectId, option);
        if (code != 0) {
            mAudioEffectId = -1;
            showToast("创建音效失败: " + code);
        }
    }

    /**
     * Calls stopEffect only for a positive id, then always resets the id and the pause flag.
     */
    private void destroyAudioEffect() {
        if (mAudioEffectId > 0) {
            NERtcEx.getInstance().stopEffect(mAudioEffectId);
        }
        mAudioEffectId = -1;
        mAudioEffectPause = false;
    }

    /**
     * List settings are stored as strings and parsed with Integer.parseInt, so a non-numeric
     * stored value throws NumberFormatException out of onCreate.
     */
    private void configFromPreference(SharedPreferences pref) {
        mAutoStartAudio = pref.getBoolean(getString(R.string.setting_common_auto_start_audio), false);
        mAutoStartVideo = pref.getBoolean(getString(R.string.setting_common_auto_start_video), false);
        mAutoSubscribeVideo = pref.getBoolean(getString(R.string.setting_common_auto_subscribe_video), true);
        mAutoSubscribeAudio = pref.getBoolean(getString(R.string.setting_common_auto_subscribe_audio), true);

        mFrontCamera = pref.getBoolean(getString(R.string.setting_vie_camera_front), false);
        // Video defaults: resolution profile 3, screen profile 4, scale type 1.
        mVideoProfile = Integer.parseInt(pref.getString(getString(R.string.setting_vie_res_key), "3"));
        mScreenProfile = Integer.parseInt(pref.getString(getString(R.string.setting_vie_screen_key), "4"));
        mVideoScaleType = Integer.parseInt(pref.getString(getString(R.string.setting_vie_scale_key), "1"));

        // Remote stream type: 0 selects high and 1 selects low; other values keep the field's
        // current value.
        final int resType = Integer.parseInt(pref.getString(getString(R.string.setting_vie_sub_res_key), "1"));
        if (resType == 0) {
            mSubVideoStreamType = NERtcRemoteVideoStreamType.kNERtcRemoteVideoStreamTypeHigh;
        } else if (resType == 1) {
            mSubVideoStreamType = NERtcRemoteVideoStreamType.kNERtcRemoteVideoStreamTypeLow;
        }

        // params config
        boolean cameraFrontMirror = pref.getBoolean(getString(R.string.setting_vie_camera_front_mirror), false);
        // Codec modes: 0 maps to the software codec string and any other number to the hardware
        // one.
        int encodeMode = Integer.parseInt(pref.getString(getString(R.string.setting_vie_encode_mode_key), "0"));
        int decodeMode = Integer.parseInt(pref.getString(getString(R.string.setting_vie_decode_mode_key), "0"));
        boolean adaptEnable = pref.getBoolean(getString(R.string.setting_vie_adapt_key), true);
        boolean recordSpeaker = pref.getBoolean(getString(R.string.setting_server_record_host_key), false);
        boolean recordAudio = pref.getBoolean(getString(R.string.setting_server_record_audio_key), false);
        boolean recordVideo = pref.getBoolean(getString(R.string.setting_server_record_video_key), false);
        int recordMode = Integer.parseInt(pref.getString(getString(R.string.setting_server_record_mode_key), "0"));

        // audio params
        mAudioProfile = Integer.parseInt(pref.getString(getString(R.string.setting_audio_profile_key), "0"));
        mAudioScenario = Integer.parseInt(pref.getString(getString(R.string.setting_audio_scenario_key), "0"));
        mAudioMixPath = pref.getString(getString(R.string.setting_audio_mix_path_key), "");
        mAudioMixSend = pref.getBoolean(getString(R.string.setting_audio_mix_send_key), false);
        mAudioMixPlay = pref.getBoolean(getString(R.string.setting_audio_mix_play_key), false);
        // Loop counts and volumes are parsed the same way as the other list values, with defaults
        // 1 and 100.
        mAudioMixLoopCount = Integer.parseInt(pref.getString(getString(R.string.setting_audio_mix_loop_key), "1"));
        mAudioRecordVolume = Integer.parseInt(pref.getString(getString(R.string.setting_audio_record_volume_key), "100"));
        mAudioPlayoutVolume = Integer.parseInt(pref.getString(getString(R.string.setting_audio_playout_volume_key), "100"));
        mAudioEffectPath = pref.getString(getString(R.string.setting_audio_effect_path_key), "");
        mAudioEffectSend = pref.getBoolean(getString(R.string.setting_audio_effect_send_key), false);
        mAudioEffectPlay = pref.getBoolean(getString(R.string.setting_audio_effect_play_key), false);
        mAudioEffectLoopCount = Integer.parseInt(pref.getString(getString(R.string.setting_audio_effect_loop_key), "1"));
        // data encrypt enable
        boolean encryptEnable = pref.getBoolean(getString(R.string.setting_data_encrypt_key), true);
        // aec enable
        boolean aecEnable = pref.getBoolean(getString(R.string.setting_audio_aec_enable_key), true);
        // agc enable
        boolean agcEnable = pref.getBoolean(getString(R.string.setting_audio_agc_enable_key), true);
        // ns enable
        boolean nsEnable = pref.getBoolean(getString(R.string.setting_audio_ns_enable_key), true);
        // audio mix
        boolean externalAudioMix = pref.getBoolean(getString(R.string.setting_audio_external_audio_mix_key), true);
        // Active speaker also blocks turning off volume indication when isMeeting returns true.
        enableActiveSpeaker = pref.getBoolean(getString(R.string.setting_enable_active_speaker_key), false);
        // User count and crop mode: defaults 6 and 0.
        mMultiDemoUsers = Integer.parseInt(pref.getString(getString(R.string.setting_multi_mode_users_key), "6"));
        mVideoCropMode = Integer.parseInt(pref.getString(getString(R.string.setting_vie_crop_mode_key), "0"));
        // 转推自己
        boolean liveStreamSelf = pref.getBoolean(getString(R.string.setting_live_stream_self), false);

        // 外部视频
        mExternalVideoType = Integer.parseInt(pref.getString(getString(R.string.setting_external_video_type_key), "0"));
        mExternalVideoPath = pref.getString(getString(R.string.setting_external_video_path_key), "");
        // Each geometry string is parsed only when non-empty, so an empty stored value leaves the
        // field unchanged and at 0 on first load.
        String videoWidth = pref.getString(getString(R.string.setting_external_video_width_key), "0");
        if (!TextUtils.isEmpty(videoWidth)) {
            mExternalVideoWidth = Integer.parseInt(videoWidth);
        }
        String videoHeight = pref.getString(getString(R.string.setting_external_video_height_key), "0");
        if (!TextUtils.isEmpty(videoHeight)) {
            mExternalVideoHeight = Integer.parseInt(videoHeight);
        }
        String videoFps = pref.getString(getString(R.string.setting_external_video_fps_key), "0");
        if (!TextUtils.isEmpty(videoFps)) {
            mExternalVideoFps = Integer.parseInt(videoFps);
        }
        String videoRotation = pref.getString(getString(R.string.setting_external_video_rotation_key), "0");
        if (!TextUtils.isEmpty(videoRotation)) {
            mExternalVideoRotation = Integer.parseInt(videoRotation);
        }

        // A new parameter set is built on every call, so it holds only the values read here.
        mRtcParameters = new NERtcParameters();
        // auto subscribe audio
        mRtcParameters.set(NERtcParameters.KEY_AUTO_SUBSCRIBE_AUDIO, mAutoSubscribeAudio);
        // video mirror
        mRtcParameters.set(NERtcParameters.KEY_VIDEO_LOCAL_PREVIEW_MIRROR, cameraFrontMirror);
        // encode mode
        mRtcParameters.set(NERtcParameters.KEY_VIDEO_ENCODE_MODE, encodeMode == 0 ? "media_codec_software" : "media_codec_hardware");
        // decode mode
        mRtcParameters.set(NERtcParameters.KEY_VIDEO_DECODE_MODE, decodeMode == 0 ? "media_codec_software" : "media_codec_hardware");
        // record mode
        mRtcParameters.set(NERtcParameters.KEY_SERVER_RECORD_SPEAKER, recordSpeaker);
        // Server recording options and self-stream publishing are copied straight from the flags
        // read above.
        mRtcParameters.set(NERtcParameters.KEY_SERVER_RECORD_AUDIO, recordAudio);
        mRtcParameters.set(NERtcParameters.KEY_SERVER_RECORD_VIDEO, recordVideo);
        mRtcParameters.set(NERtcParameters.KEY_SERVER_RECORD_MODE, recordMode);
        mRtcParameters.set(NERtcParameters.KEY_PUBLISH_SELF_STREAM, liveStreamSelf);
        // custom audio key
        final NERtcParameters.Key keyEncrypt = NERtcParameters.Key.createSpecializedKey("key_data_encrypt_mode");
        // These keys are built from their string names because there are no predefined key
        // constants for them.
        final NERtcParameters.Key keyAEC = NERtcParameters.Key.createSpecializedKey("key_audio_aec_enable");
        final NERtcParameters.Key keyAGC = NERtcParameters.Key.createSpecializedKey("key_audio_agc_enable");
        final NERtcParameters.Key keyNS = NERtcParameters.Key.createSpecializedKey("key_audio_ns_enable");
        final NERtcParameters.Key keyExternalAudioMix = NERtcParameters.Key.createSpecializedKey("key_audio_external_audio_mix");
        // Encryption, AEC, AGC, NS and external audio mix all default to true when unset.
        mRtcParameters.set(keyEncrypt, encryptEnable);
        mRtcParameters.set(keyAEC, aecEnable);
        mRtcParameters.set(keyAGC, agcEnable);
        mRtcParameters.set(keyNS, nsEnable);
        mRtcParameters.set(keyExternalAudioMix, externalAudioMix);
    }

    private NERtcLiveStreamTaskOption.NERtcLiveStreamLayoutMode getLayoutMode(int type) {
        NERtcLiveStreamTaskOption.NERtcLiveStreamLayoutMode layoutMode = NERtcLiveStreamTaskOption.NERtcLiveStreamLayoutMode.layoutFloatingRightVertical;
        switch (type) {
            case 0:
                layoutMode = NERtcLiveStreamTaskOption.NERtcLiveStreamLayoutMode.layoutFloatingRightVertical;
                break;
            case 1:
                layoutMode = NERtcLiveStreamTaskOption.NERtcLiveStreamLayoutMode.layoutFloatingLeftVertical;
                break;
            case 2:
                layoutMode = NERtcLiveStreamTaskOption.NERtcLiveStreamLayoutMode.layoutSplitScreen;
                break;
            case 3:
                layoutMode = NERtcLiveStreamTaskOption.NERtcLiveStreamLayoutMode.layoutSplitScreenScaling;
                break;
            case 4:
                layoutMode = NERtcLiveStreamTaskOption.NERtcLiveStreamLayoutMode.layoutCustom;
                break;
            case 5:
                layoutMode = NERtcLiveStreamTaskOption.NERtcLiveStreamLayoutMode.layoutAudioOnly;
                break;

        }
        return layoutMode;
    }


    /**
     * Keeps the screen on, dismisses the keyguard, shows over the lock screen and turns the screen
     * on. The flags are OR-ed into the attributes object and also applied through addFlags.
     */
    private void setScreenOnFlag() {
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * One button registry per activity, created at construction. initSharedUI adds buttons to it,
     * and onActivityResult looks buttons up by key.
     */
    private UiKitButtons uiKitButtons = new UiKitButtons();

    /**
     * Subclasses use this registry to find keyed toggles such as "screen_cast" and
     * "external_video".
     */
    protected UiKitButtons getUiKitButtons() {
        return uiKitButtons;
    }

    /**
     * Hook called after volume indication is toggled; it does nothing here and subclasses override
     * it.
     */
    protected void clearVolumeUI() {
    }

    /**
     * Returns false here, so the active-speaker guard on the volume toggle applies only in
     * subclasses that return true.
     */
    protected boolean isMeeting() {
        return false;
    }

}
