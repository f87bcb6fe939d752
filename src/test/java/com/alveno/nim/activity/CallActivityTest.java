/*
 * Drives the call screen under Robolectric. Each test writes preferences, builds the activity,
 * taps its row of titled buttons or the controls of its panels, and moves the main looper's clock
 * forward. It then checks views, toasts and the messages logged under the NERtcEx tag, which the
 * assertions read as the record of calls the screen made on the engine. controller holds the
 * screen from launch until it is destroyed; a test that launches twice destroys the first screen
 * itself, and destroy tears down whatever is left. wav and tone build audio input in the temporary
 * folder or in memory.
 */
package com.alveno.nim.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alveno.nim.R;
import com.alveno.nim.external.ExternalYuvVideoSource;
import com.alveno.nim.support.SoundTouchLifecycle;
import com.netease.lava.nertc.sdk.NERtcEx;
import com.netease.lava.nertc.sdk.video.NERtcVideoFrame;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /**
     * Holds the WAV, YUV and MP4 files the tests write; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A wildcard, so launch can build either CallActivity or its MeetingActivity subclass.
     */
    private ActivityController<? extends CallActivity> controller;
    private Activity activity;

    /** Sets the preferences (key, value pairs) and starts the screen. */
    void launch(Class<? extends CallActivity> type, Object... settings) {
        // Writes into the default shared preferences before the activity is built, so the screen
        // finds them as it starts.
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // settings alternates a string resource id, whose text is the preference key, with that
        // key's value; an odd count fails at settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            String key = RuntimeEnvironment.getApplication().getString((Integer) settings[i]);
            // Booleans are stored as booleans and everything else as text, so passing 1 for the
            // encode mode stores "1".
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean(key, (Boolean) settings[i + 1]);
            } else {
                editor.putString(key, String.valueOf(settings[i + 1]));
            }
        }
        editor.commit();
        // setup runs create, start, postCreate, resume and visible, so the screen is fully up when
        // launch returns.
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
    }

    @After
    public void destroy() {
        // Null when a test has already destroyed the screen and cleared the field, as the beauty
        // test does.
        if (controller != null) {
            controller.destroy();
        }
    }

    static List<String> engine() {
        // Reads the whole log so far, so earlier calls stay visible, including those made by an
        // earlier screen in the same test.
        return ShadowLog.getLogsForTag("NERtcEx").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Matches the exact title among the children of the button row and throws AssertionError when
     * none matches, so calling it alone asserts that a button with that title exists; every child
     * must be a TextView or the cast fails.
     */
    TextView button(String title) {
        ViewGroup row = activity.findViewById(R.id.ui_kit_buttons);
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView view = (TextView) row.getChildAt(i);
            if (view.getText().toString().equals(title)) {
                return view;
            }
        }
        throw new AssertionError("no button " + title);
    }

    void click(String title) {
        button(title).performClick();
    }

    /**
     * Calls the listener around setProgress the way a touch does. setProgress alone only fires
     * onProgressChanged with fromUser false, so code waiting for the end of tracking would see
     * nothing.
     */
    static void drag(View panel, int barId, int progress) {
        SeekBar bar = panel.findViewById(barId);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; this is how the
        // screen's timed updates happen in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A 16-bit mono WAV file of silence at 8000 Hz. */
    File wav(String name, int ms) throws IOException {
        File file = folder.newFile(name);
        // Sample bytes: 8000 samples a second at 2 bytes each is 16 bytes per ms, so 1000 ms gives
        // 16000 bytes.
        int data = ms * 16;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte WAV header. The RIFF size is the file length less 8 (36 + data). Then a
        // 16-byte format chunk: PCM 1, one channel, 8000 Hz, 16000 bytes a second, 2-byte frames,
        // 16 bits. Last comes the data chunk length.
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        // copyOf pads the header with zeros up to 44 + data bytes, and those zero bytes are the
        // silent samples.
        Files.write(file.toPath(), Arrays.copyOf(header.array(), 44 + data));
        return file;
    }

    @Test
    public void startShowsButtonsHidesPanelsAndHandsSettingsToEngine() {
        // Sticky, so the screen's battery receiver gets it as soon as it registers; its
        // nertc_battery log line is checked at the end.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        // Encode mode 1 reaches the engine as video_encode_mode=media_codec_hardware, as checked
        // below.
        launch(CallActivity.class, R.string.setting_common_auto_start_video, true, R.string.setting_vie_encode_mode_key, 1);
        assertEquals(17, ((ViewGroup) activity.findViewById(R.id.ui_kit_buttons)).getChildCount());
        // Both lookups act as assertions that these two titles are shown at start.
        button("耳返开");
        button("NOW:变声关");
        for (int id : new int[]{R.id.audio_mix_layout, R.id.audio_effect_layout, R.id.audio_loopback_layout,
                R.id.audio_record_layout, R.id.audio_playout_layout}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // get() throws when no setParameters call was logged, which fails the test.
        String parameters = engine().stream().filter(c -> c.startsWith("setParameters")).findFirst().get();
        assertTrue(parameters, parameters.contains("auto_subscribe_audio=true")
                && parameters.contains("video_encode_mode=media_codec_hardware") && parameters.contains("key_data_encrypt_mode=true"));
        assertTrue(engine().contains("enableLocalAudio false"));
        assertTrue(engine().contains("enableLocalVideo true"));
        assertTrue(ShadowLog.getLogsForTag("nertc_battery").get(0).msg.startsWith("level: 80, voltage: 4100"));
    }

    @Test
    public void audioMixingPlaysPausesSeeksAndEnds() throws IOException {
        // With an empty mix path a tap on play only shows a toast. This screen is destroyed by
        // hand before the second launch.
        launch(CallActivity.class, R.string.setting_audio_mix_path_key, "");
        activity.findViewById(R.id.audio_mix_play).performClick();
        assertEquals("未设置伴音文件", ShadowToast.getTextOfLatestToast());
        controller.destroy();

        // A one second silent WAV: the position bar's maximum of 1000 confirms that the bar counts
        // the file's length in ms.
        launch(CallActivity.class, R.string.setting_audio_mix_path_key, wav("mix.wav", 1000).getPath());
        View panel = activity.findViewById(R.id.audio_mix_layout);
        TextView play = panel.findViewById(R.id.audio_mix_play);
        TextView pause = panel.findViewById(R.id.audio_mix_pause);
        SeekBar position = panel.findViewById(R.id.audio_mix_play_position_seekbar);
        click("伴音");
        assertEquals(View.VISIBLE, panel.getVisibility());
        play.performClick();
        assertEquals("结束", play.getText().toString());
        assertEquals(1000, position.getMax());
        // 300 ms of looper time moves the bar to 300, so it follows playback in ms.
        idle(300);
        assertEquals(300, position.getProgress());
        // While paused, another 300 ms leaves the bar at 300. The second tap on pause resumes
        // playback.
        pause.performClick();
        idle(300);
        assertEquals("继续", pause.getText().toString());
        assertEquals(300, position.getProgress());
        pause.performClick();
        drag(panel, R.id.audio_mix_send_volume_seekbar, 40);
        drag(panel, R.id.audio_mix_play_position_seekbar, 800);
        // The drags reach the engine as a send volume of 40 and a new position of 800 ms.
        assertTrue(engine().containsAll(List.of("pause -1", "resume -1", "setAudioMixingSendVolume 40",
                "setAudioMixingPosition 800")));
        idle(100);
        // the bar is polled every 100 ms
        assertTrue(position.getProgress() > 800 && position.getProgress() <= 900);
        // Another 100 ms runs from about 900 to the 1000 ms end. Play shows its idle title again
        // and the bar drops back to 0.
        idle(100);
        assertEquals("开始", play.getText().toString());
        assertEquals(0, position.getProgress());
    }

    @Test
    public void soundEffectPlaysAndTrackErrorsAreToasts() throws IOException {
        File effect = wav("effect.wav", 500);
        File mix = wav("mix.wav", 1000);
        launch(CallActivity.class, R.string.setting_audio_effect_path_key, effect.getPath(),
                R.string.setting_audio_mix_path_key, mix.getPath());
        // The mix is started from its panel's play button without the panel being opened first.
        activity.findViewById(R.id.audio_mix_layout).findViewById(R.id.audio_mix_play).performClick();
        // Deleting the file under a playing mix makes playback fail; within a second of looper
        // time the error arrives as a toast with code 1.
        mix.delete();
        idle(1000);
        assertEquals("伴音播放出错： 1", ShadowToast.getTextOfLatestToast());

        View panel = activity.findViewById(R.id.audio_effect_layout);
        click("音效");
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The effect panel reuses the mix panel's view ids, so each lookup is scoped to its own
        // panel.
        TextView play = panel.findViewById(R.id.audio_mix_play);
        play.performClick();
        assertEquals("结束", play.getText().toString());
        drag(panel, R.id.audio_mix_send_volume_seekbar, 30);
        assertTrue(engine().contains("setEffectSendVolume 1 30"));
        // The same failure path for the effect: its file is removed and the error toast, code 1,
        // comes within its 500 ms length.
        effect.delete();
        idle(500);
        assertEquals("音效播放出错： 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedSoundEffectLeavesThePanelIdle() {
        // The path names a file that was never created, so play keeps its idle title and a tap on
        // pause reports the effect as not started.
        launch(CallActivity.class, R.string.setting_audio_effect_path_key, new File(folder.getRoot(), "none.wav").getPath());
        click("音效");
        View panel = activity.findViewById(R.id.audio_effect_layout);
        TextView play = panel.findViewById(R.id.audio_mix_play);
        play.performClick();
        assertEquals("开始", play.getText().toString());
        panel.findViewById(R.id.audio_mix_pause).performClick();
        assertEquals("音效未开始", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void earbackAndVolumePanels() {
        launch(CallActivity.class);
        click("耳返开");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_loopback_layout).getVisibility());
        drag(activity.findViewById(R.id.audio_loopback_layout), R.id.audio_loopback_volume_seekbar, 40);
        // Turning earback off logs the volume last dragged to (40), where turning it on logged
        // 100.
        click("耳返关");
        click("采集音量");
        View record = activity.findViewById(R.id.audio_record_layout);
        assertEquals(View.VISIBLE, record.getVisibility());
        drag(record, R.id.audio_record_volume_seekbar, 30);
        // Opening the playout volume panel hides the record volume panel.
        click("播放音量");
        assertEquals(View.GONE, record.getVisibility());
        drag(activity.findViewById(R.id.audio_playout_layout), R.id.audio_playout_volume_seekbar, 70);
        assertTrue(engine().containsAll(List.of("enableEarback true 100", "setEarbackVolume 40", "enableEarback false 40",
                "adjustRecordingSignalVolume 30", "adjustPlaybackSignalVolume 70")));
    }

    @Test
    public void beautyFiltersFramesThroughOneEffectReleasedOnDestroy() {
        launch(CallActivity.class, R.string.setting_common_auto_start_video, true);
        click("打开美颜");
        NERtcVideoFrame frame = new NERtcVideoFrame();
        // A texture id the beauty filter is expected to replace in the frame.
        frame.textureId = 7;
        assertTrue(NERtcEx.getInstance().captureVideoFrame(frame));
        int filtered = frame.textureId;
        assertNotEquals(7, filtered);
        // With beauty off, the frame passes with its texture id unchanged.
        click("关闭美颜");
        frame.textureId = 7;
        NERtcEx.getInstance().captureVideoFrame(frame);
        assertEquals(7, frame.textureId);
        // Destroyed here and the field cleared, so the @After method does not destroy it again;
        // idle(0) runs what teardown left queued before the log is read.
        controller.destroy();
        controller = null;
        idle(0);
        // Exactly one init and one unInit, both on the filtered texture: the filter was set up
        // once and released with the screen.
        assertEquals("[init texture " + filtered + ", unInit texture " + filtered + "]", ShadowLog.getLogsForTag("VideoEffect")
                .stream().map(l -> l.msg).filter(m -> m.contains("texture")).collect(Collectors.toList()).toString());
    }

    /**
     * A screen that reports itself as a meeting, used to check the active speaker rule.
     */
    public static class MeetingActivity extends CallActivity {
        @Override
        protected boolean isMeeting() {
            return true;
        }
    }

    @Test
    public void dumpScreenCastIndicationMutesAndLogUpload() {
        launch(CallActivity.class, R.string.setting_common_auto_start_video, true);
        click("录音开");
        assertEquals("录音开始", ShadowToast.getTextOfLatestToast());
        click("录音关");
        click("屏幕录制开");
        // The screen capture request is answered by hand. It is first refused, which only shows a
        // toast, and then the same request intent is granted.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("你拒绝了录屏请求！", ShadowToast.getTextOfLatestToast());
        click("屏幕录制开");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        // While the screen is being cast the capture hook returns false for camera frames; once
        // casting stops it returns true again.
        assertFalse(NERtcEx.getInstance().captureVideoFrame(new NERtcVideoFrame()));
        click("屏幕录制关");
        assertEquals("录屏已停止", ShadowToast.getTextOfLatestToast());
        assertTrue(NERtcEx.getInstance().captureVideoFrame(new NERtcVideoFrame()));
        // Each title is tapped once; the engine calls checked below show what each tap sent.
        for (String title : new String[]{"开启实时音量", "muteAudio", "muteVideo", "muteMic", "muteSpeaker", "unSubAllAudio", "上传日志"}) {
            click(title);
        }
        assertEquals("日志上传中...", ShadowToast.getTextOfLatestToast());
        assertTrue(engine().containsAll(List.of("startAudioDump", "stopAudioDump", "startScreenCapture", "stopScreenCapture",
                "enableAudioVolumeIndication true 500", "muteLocalAudioStream true", "muteLocalVideoStream true",
                "setRecordDeviceMute true", "setPlayoutDeviceMute true", "subscribeAllRemoteAudioStreams false", "uploadSdkInfo")));
        controller.destroy();

        // As a meeting with active speaker on, real-time volume cannot be turned off: the tap only
        // shows a toast and the button keeps its title.
        launch(MeetingActivity.class, R.string.setting_enable_active_speaker_key, true);
        click("开启实时音量");
        assertEquals("Active Speaker 模式 ， 不能关闭实时音量！", ShadowToast.getTextOfLatestToast());
        button("开启实时音量");
    }

    /** 10 ms of a 440 Hz tone, 16-bit PCM, from sample {@code from} on. */
    static byte[] tone(int rate, int channels, int from) {
        // rate / 100 samples per channel is 10 ms at 2 bytes each, interleaved by channel. At
        // 44100 Hz stereo that is 441 × 2 × 2 = 1764 bytes; at 16000 Hz mono it is 320.
        ByteBuffer pcm = ByteBuffer.allocate(rate / 100 * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Each channel gets the same value for sample i, and starting at from keeps the wave
        // continuous across consecutive frames.
        for (int i = from; pcm.hasRemaining(); i++) {
            for (int ch = 0; ch < channels; ch++) {
                pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
            }
        }
        return pcm.array();
    }

    @Test
    public void voiceChangeModesChangeTheFramesTheyName() {
        launch(CallActivity.class);
        // Each title names the current mode. Tapping the title of mode m-1 switches to mode m, so
        // the loop walks modes 1 to 3, and the tap after it turns voice change off again.
        String[] titles = {"NOW:变声关", "NOW:采集变声", "NOW:播放变声", "NOW:采播变声"};
        for (int mode = 1; mode <= 3; mode++) {
            click(titles[mode - 1]);
            // New arrays each round, because the hooks change them in place; each is compared with
            // a newly made copy of the same tone.
            byte[] record = tone(44100, 2, 0);
            byte[] playback = tone(16000, 1, 0);
            NERtcEx.getInstance().captureAudioFrame(record);
            NERtcEx.getInstance().receiveAudioFrame(playback);
            // Mode 1 changes only recorded frames, mode 2 only played frames, and mode 3 both.
            assertEquals(mode != 2, !Arrays.equals(tone(44100, 2, 0), record));
            assertEquals(mode != 1, !Arrays.equals(tone(16000, 1, 0), playback));
        }
        click("NOW:采播变声");
        button("NOW:变声关");
        // The frame parameters match the tones fed in: 44100 Hz stereo for recording, 16000 Hz
        // mono for playback.
        assertTrue(engine().containsAll(List.of("setRecordingAudioFrameParameters 2 44100",
                "setPlaybackAudioFrameParameters 1 16000", "setAudioFrameObserver false")));
    }

    @Test
    public void frameSizesAndPitchChangeKeepTheFrame() {
        // I420 frame size, rounded up per chroma plane. 4 × 2 gives 8 + 2 × (2 × 1) = 12; 5 × 3
        // gives 15 + 2 × (3 × 2) = 27.
        assertEquals(12, ExternalYuvVideoSource.frameSize(4, 2));
        assertEquals(27, ExternalYuvVideoSource.frameSize(5, 3));
        SoundTouchLifecycle touch = new SoundTouchLifecycle();
        // ON_CREATE is delivered first, as a lifecycle would deliver it, before any buffer is
        // processed; the owner lambda returns no lifecycle.
        touch.onStateChanged(() -> null, androidx.lifecycle.Lifecycle.Event.ON_CREATE);
        int crossings = 0;
        short last = 0;
        // One second of 16000 Hz mono in 160-sample (10 ms) frames. Only frames from sample 8000
        // on, the second half second, are counted.
        for (int at = 0; at < 16000; at += 160) {
            // 320 bytes of tone plus 4 spare bytes. Byte 321 is set to 9 and must survive, so
            // processing may write only inside the 320-byte window.
            byte[] frame = Arrays.copyOf(tone(16000, 1, at), 324);
            frame[321] = 9;
            // wrap(frame, 0, 320) sets position 0 and limit 320, and both must be back there after
            // processing.
            ByteBuffer buffer = ByteBuffer.wrap(frame, 0, 320);
            touch.processBuffer(buffer, 320, 2, 16000, 1);
            assertEquals(0, buffer.position());
            assertEquals(320, buffer.limit());
            assertEquals(9, frame[321]);
            for (int i = 0; at >= 8000 && i < 320; i += 2) {
                // A little-endian 16-bit sample: the low byte is masked to unsigned and the high
                // byte keeps its sign.
                short sample = (short) ((frame[i] & 0xff) | frame[i + 1] << 8);
                crossings += (sample >= 0) != (last >= 0) ? 1 : 0;
                last = sample;
            }
        }
        // half a second of 440 Hz raised by 1.5 is 660 periods, two crossings each
        assertTrue("crossings " + crossings, crossings > 600 && crossings < 720);
    }

    /** Runs what is due on the external video sources' threads. */
    static void idleSources() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Looper threads whose names start with External are taken as the sources' threads;
            // threads that have ended are skipped.
            if (looper.getThread().getName().startsWith("External") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void externalVideoReplacesTheCameraAtItsRate() throws Exception {
        File yuv = folder.newFile("in.yuv");
        // Three zeroed 4 × 2 I420 frames, 36 bytes in all.
        Files.write(yuv.toPath(), new byte[3 * ExternalYuvVideoSource.frameSize(4, 2)]);
        // The last value, rotation 45, makes the start fail with a toast while the button keeps
        // its title; the second launch changes only that value, to 90.
        Object[] settings = {R.string.setting_common_auto_start_video, true, R.string.setting_external_video_path_key, yuv.getPath(),
                R.string.setting_external_video_width_key, 4, R.string.setting_external_video_height_key, 2,
                R.string.setting_external_video_fps_key, 10, R.string.setting_external_video_rotation_key, 45};
        launch(CallActivity.class, settings);
        click("外部视频开");
        assertEquals("外部视频参数设置错误！", ShadowToast.getTextOfLatestToast());
        button("外部视频开");
        controller.destroy();

        settings[settings.length - 1] = 90;
        launch(CallActivity.class, settings);
        click("外部视频开");
        // While the external source runs, the capture hook returns false for camera frames.
        assertFalse(NERtcEx.getInstance().captureVideoFrame(new NERtcVideoFrame()));
        // Ten steps of 100 ms; each step runs the main looper first and then the source threads.
        for (int i = 0; i < 10; i++) {
            idle(100);
            idleSources();
        }
        // frames at 0, 100, ... 1000 ms, the file's three frames looping
        assertEquals(11, engine().stream().filter(m -> m.equals("video frame I420 4x2 rotation 90 texture 0")).count());
        click("外部视频关");
        assertTrue(NERtcEx.getInstance().captureVideoFrame(new NERtcVideoFrame()));
        controller.destroy();

        // the texture source: Robolectric runs no video decoder, so this stops where decoding starts
        File mp4 = folder.newFile("in.mp4");
        // Registers a 64 × 48 AVC track for that path, so the extractor finds a video format in
        // the empty file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp4.getPath()), MediaFormat.createVideoFormat("video/avc", 64, 48), new byte[16]);
        // Type 2 selects the source that logs under ExternalTextureVideoSource.
        launch(CallActivity.class, R.string.setting_common_auto_start_video, true, R.string.setting_external_video_path_key, mp4.getPath(),
                R.string.setting_external_video_type_key, 2);
        click("外部视频开");
        idleSources();
        assertEquals("decoding video/avc 64x48 from " + mp4.getPath(), ShadowLog.getLogsForTag("ExternalTextureVideoSource").get(0).msg);
    }
}
