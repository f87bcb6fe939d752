// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.netease.lava.nertc.sdk.audio.NERtcAudioFormat;
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrame;
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrameObserver;
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrameRequestFormat;
import com.netease.lava.nertc.sdk.audio.NERtcAudioMixingObserver;
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioEffectOption;
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioMixingOption;
import com.netease.lava.nertc.sdk.video.NERtcScreenConfig;
import com.netease.lava.nertc.sdk.video.NERtcVideoCallback;
import com.netease.lava.nertc.sdk.video.NERtcVideoFrame;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for NetEase's NERTC engine, which no registry serves: a plain engine without network,
 * camera or microphone. It keeps the state it is given and logs every call under the tag
 * "NERtcEx". Mixing and sound effects play PCM WAV files on the clock and report their end;
 * frames reach the video callback and the audio frame observer, an external source's frames
 * ({@link #pushExternalVideoFrame}) in the camera's place. The host plays the devices: it
 * hands camera frames to {@link #captureVideoFrame}, microphone PCM to {@link #captureAudioFrame}
 * and the remote peer's PCM to {@link #receiveAudioFrame}. The GL thread is the main thread.
 */
public class NERtcEx {

    private static final String TAG = "NERtcEx";
    /** The id of the mixing track in {@link NERtcAudioMixingObserver}. */
    private static final long MIXING_ID = -1;
    /** Returned for a track whose file cannot be read as WAV, and for a frame nobody takes. */
    private static final int ERR_INVALID_SOURCE = 30001;

    private static final NERtcEx INSTANCE = new NERtcEx();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Long, Track> tracks = new HashMap<>();
    private NERtcParameters parameters = new NERtcParameters();
    private NERtcAudioMixingObserver mixingObserver;
    private NERtcAudioFrameObserver audioFrameObserver;
    private NERtcAudioFrameRequestFormat recordFormat = new NERtcAudioFrameRequestFormat();
    private NERtcAudioFrameRequestFormat playbackFormat = new NERtcAudioFrameRequestFormat();
    private volatile NERtcVideoCallback videoCallback;
    private MediaProjection.Callback screenCallback;
    private volatile boolean localVideo;
    private volatile boolean externalVideo;

    public static NERtcEx getInstance() {
        return INSTANCE;
    }

    /**
     * Returns 0, success, for every call whatever its arguments, where NERTC's engine returns an
     * error code when a call fails.
     */
    private static int call(String call) {
        Log.i(TAG, call);
        return 0;
    }

    public int setParameters(NERtcParameters parameters) {
        this.parameters = parameters;
        return call("setParameters " + parameters);
    }

    public int enableLocalAudio(boolean enable) {
        return call("enableLocalAudio " + enable);
    }

    public int enableLocalVideo(boolean enable) {
        localVideo = enable;
        return call("enableLocalVideo " + enable);
    }

    public int muteLocalAudioStream(boolean mute) {
        return call("muteLocalAudioStream " + mute);
    }

    public int muteLocalVideoStream(boolean mute) {
        return call("muteLocalVideoStream " + mute);
    }

    public int setRecordDeviceMute(boolean mute) {
        return call("setRecordDeviceMute " + mute);
    }

    public int setPlayoutDeviceMute(boolean mute) {
        return call("setPlayoutDeviceMute " + mute);
    }

    public int subscribeAllRemoteAudioStreams(boolean subscribe) {
        return call("subscribeAllRemoteAudioStreams " + subscribe);
    }

    public int enableEarback(boolean enable, int volume) {
        return call("enableEarback " + enable + " " + volume);
    }

    public int setEarbackVolume(int volume) {
        return call("setEarbackVolume " + volume);
    }

    public int adjustRecordingSignalVolume(int volume) {
        return call("adjustRecordingSignalVolume " + volume);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return call("adjustPlaybackSignalVolume " + volume);
    }

    /**
     * Only logged: no volume report ever follows, unlike NERTC, which reports volumes at each
     * interval.
     */
    public int enableAudioVolumeIndication(boolean enable, int interval) {
        return call("enableAudioVolumeIndication " + enable + " " + interval);
    }

    public int startAudioDump() {
        return call("startAudioDump");
    }

    public int stopAudioDump() {
        return call("stopAudioDump");
    }

    public void uploadSdkInfo() {
        call("uploadSdkInfo");
    }

    /**
     * Runs the task on the GL thread, here the main thread.
     */
    public void postOnGLThread(Runnable task) {
        handler.post(task);
    }

    // ---- video

    public void setVideoCallback(NERtcVideoCallback callback, boolean needI420) {
        // needI420 is ignored: frames reach the callback as they came in, where NERTC hands them
        // over as I420 when it is true.
        videoCallback = callback;
        call("setVideoCallback " + (callback != null));
    }

    public int setExternalVideoSource(boolean enable) {
        externalVideo = enable;
        return call("setExternalVideoSource " + enable);
    }

    /**
     * The config and the permission data are ignored, so no screen is captured; NERTC makes its
     * media projection from the permission data.
     */
    public int startScreenCapture(NERtcScreenConfig config, Intent permissionData, MediaProjection.Callback callback) {
        screenCallback = callback;
        return call("startScreenCapture");
    }

    /**
     * Stops screen capture and tells its callback, if it was running.
     */
    public void stopScreenCapture() {
        MediaProjection.Callback callback = screenCallback;
        screenCallback = null;
        call("stopScreenCapture");
        if (callback != null) {
            callback.onStop();
        }
    }

    /**
     * A camera frame: sent while local video is on and neither an external source nor the screen
     * replaces the camera. Returns whether it was sent.
     */
    public boolean captureVideoFrame(NERtcVideoFrame frame) {
        if (!localVideo || externalVideo || screenCallback != null) {
            return false;
        }
        sendVideoFrame(frame);
        return true;
    }

    /**
     * A frame of the external source: sent while it replaces the camera and local video is on.
     */
    public int pushExternalVideoFrame(NERtcVideoFrame frame) {
        if (!localVideo || !externalVideo) {
            return ERR_INVALID_SOURCE;
        }
        sendVideoFrame(frame);
        return 0;
    }

    private void sendVideoFrame(NERtcVideoFrame frame) {
        if (videoCallback != null) {
            videoCallback.onVideoCallback(frame);
        }
        Log.v(TAG, "video frame " + frame.format + " " + frame.width + "x" + frame.height + " rotation " + frame.rotation
                + " texture " + frame.textureId);
    }

    // ---- audio frames

    public int setRecordingAudioFrameParameters(NERtcAudioFrameRequestFormat format) {
        recordFormat = format;
        return call("setRecordingAudioFrameParameters " + format.getChannels() + " " + format.getSampleRate());
    }

    public int setPlaybackAudioFrameParameters(NERtcAudioFrameRequestFormat format) {
        playbackFormat = format;
        return call("setPlaybackAudioFrameParameters " + format.getChannels() + " " + format.getSampleRate());
    }

    public int setAudioFrameObserver(NERtcAudioFrameObserver observer) {
        audioFrameObserver = observer;
        return call("setAudioFrameObserver " + (observer != null));
    }

    /**
     * Microphone PCM (16 bit) in the recording format: handed to the observer, which may change
     * it in place, before it is sent.
     */
    public void captureAudioFrame(byte[] pcm) {
        if (audioFrameObserver != null) {
            audioFrameObserver.onRecordFrame(frame(recordFormat, pcm));
        }
    }

    /**
     * The remote peer's PCM (16 bit) in the playback format: handed to the observer, which may
     * change it in place, before it is played.
     */
    public void receiveAudioFrame(byte[] pcm) {
        if (audioFrameObserver != null) {
            audioFrameObserver.onPlaybackFrame(frame(playbackFormat, pcm));
        }
    }

    private static NERtcAudioFrame frame(NERtcAudioFrameRequestFormat format, byte[] pcm) {
        int samplesPerChannel = pcm.length / (2 * format.getChannels());
        return new NERtcAudioFrame(new NERtcAudioFormat(format.getSampleRate(), format.getChannels(), samplesPerChannel),
                ByteBuffer.wrap(pcm));
    }

    // ---- mixing and sound effects

    public void setAudioMixingObserver(NERtcAudioMixingObserver observer) {
        mixingObserver = observer;
    }

    public int startAudioMixing(NERtcCreateAudioMixingOption option) {
        stopAudioMixing();
        return play(MIXING_ID, option);
    }

    public int stopAudioMixing() {
        return stop(MIXING_ID);
    }

    public int pauseAudioMixing() {
        return pause(MIXING_ID, true);
    }

    public int resumeAudioMixing() {
        return pause(MIXING_ID, false);
    }

    /**
     * Mixing and effect volumes are only logged and change nothing here, unlike NERTC.
     */
    public int setAudioMixingSendVolume(int volume) {
        return call("setAudioMixingSendVolume " + volume);
    }

    public int setAudioMixingPlaybackVolume(int volume) {
        return call("setAudioMixingPlaybackVolume " + volume);
    }

    public int setAudioMixingPosition(long position) {
        Track track = tracks.get(MIXING_ID);
        if (track != null) {
            track.seek(position);
        }
        return call("setAudioMixingPosition " + position);
    }

    /**
     * The mixing track's position in ms, 0 without one.
     */
    public long getAudioMixingCurrentPosition() {
        Track track = tracks.get(MIXING_ID);
        return track == null ? 0 : track.position();
    }

    /**
     * The mixing track's duration in ms, 0 without one.
     */
    public long getAudioMixingDuration() {
        Track track = tracks.get(MIXING_ID);
        return track == null ? 0 : track.duration;
    }

    public int playEffect(int effectId, NERtcCreateAudioEffectOption option) {
        stop(effectId);
        return play(effectId, option);
    }

    public int stopEffect(int effectId) {
        return stop(effectId);
    }

    public int pauseEffect(int effectId) {
        return pause(effectId, true);
    }

    public int resumeEffect(int effectId) {
        return pause(effectId, false);
    }

    public int setEffectSendVolume(int effectId, int volume) {
        return call("setEffectSendVolume " + effectId + " " + volume);
    }

    public int setEffectPlaybackVolume(int effectId, int volume) {
        return call("setEffectPlaybackVolume " + effectId + " " + volume);
    }

    private int play(long id, NERtcCreateAudioMixingOption option) {
        // Only a WAV file plays; NERTC also plays compressed files such as MP3, which here give
        // ERR_INVALID_SOURCE.
        long duration = option.path == null ? -1 : wavDuration(new File(option.path));
        Log.i(TAG, "play " + id + " " + option.path + " loops " + option.loopCount + " send " + option.sendEnabled
                + " " + option.sendVolume + " playback " + option.playbackEnabled + " " + option.playbackVolume
                + " duration " + duration);
        if (duration <= 0) {
            return ERR_INVALID_SOURCE;
        }
        Track track = new Track(id, new File(option.path), duration, option.loopCount);
        tracks.put(id, track);
        track.schedule();
        return 0;
    }

    private int stop(long id) {
        Track track = tracks.remove(id);
        if (track != null) {
            handler.removeCallbacks(track);
            call("stop " + id);
        }
        return 0;
    }

    private int pause(long id, boolean pause) {
        Track track = tracks.get(id);
        if (track == null) {
            return ERR_INVALID_SOURCE;
        }
        track.pause(pause);
        return call((pause ? "pause " : "resume ") + id);
    }

    /**
     * The duration in ms of a PCM WAV file, -1 if it cannot be read as one.
     */
    static long wavDuration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[12];
            in.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                return -1;
            }
            long byteRate = 0;
            byte[] chunk = new byte[8];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = ByteBuffer.wrap(chunk, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[12];
                    in.readFully(fmt);
                    byteRate = ByteBuffer.wrap(fmt, 8, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
                    in.seek(in.getFilePointer() + size - 12);
                } else if (id.equals("data")) {
                    return byteRate > 0 ? size * 1000 / byteRate : -1;
                } else {
                    in.seek(in.getFilePointer() + size);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "unreadable track " + file, e);
        }
        return -1;
    }

    /**
     * Stops what runs and forgets the callbacks and settings.
     */
    public void release() {
        for (Long id : tracks.keySet().toArray(new Long[0])) {
            stop(id);
        }
        mixingObserver = null;
        audioFrameObserver = null;
        videoCallback = null;
        screenCallback = null;
        localVideo = false;
        externalVideo = false;
        call("release");
    }

    /**
     * A track playing on the clock: position 0 of the current pass was at {@code startedAt}
     * (uptime ms); at the end of a pass it loops or ends, and a file gone unreadable is a
     * playback error.
     */
    private final class Track implements Runnable {
        final long id;
        final File file;
        final long duration;
        int loopsLeft;
        long startedAt = SystemClock.uptimeMillis();
        long pausedAt = -1;

        Track(long id, File file, long duration, int loopCount) {
            this.id = id;
            this.file = file;
            this.duration = duration;
            this.loopsLeft = loopCount;
        }

        long now() {
            return pausedAt >= 0 ? pausedAt : SystemClock.uptimeMillis();
        }

        long position() {
            return Math.min(now() - startedAt, duration);
        }

        void schedule() {
            handler.removeCallbacks(this);
            if (pausedAt < 0) {
                handler.postAtTime(this, startedAt + duration);
            }
        }

        void pause(boolean pause) {
            if (pause && pausedAt < 0) {
                pausedAt = SystemClock.uptimeMillis();
            } else if (!pause && pausedAt >= 0) {
                startedAt += SystemClock.uptimeMillis() - pausedAt;
                pausedAt = -1;
            }
            schedule();
        }

        void seek(long position) {
            startedAt = now() - Math.max(0, Math.min(position, duration));
            schedule();
        }

        @Override
        public void run() {
            int reason;
            if (!file.canRead()) {
                reason = 1;
            } else if (loopsLeft != 1) {
                // a count below 1 loops without end
                loopsLeft--;
                startedAt += duration;
                schedule();
                return;
            } else {
                reason = 0;
            }
            tracks.remove(id);
            call("finished " + id + " reason " + reason);
            if (mixingObserver != null) {
                mixingObserver.onAudioMixingFinished(id, reason);
            }
        }
    }
}
