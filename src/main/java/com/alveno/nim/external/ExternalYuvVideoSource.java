package com.alveno.nim.external;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.netease.lava.nertc.sdk.NERtcEx;
import com.netease.lava.nertc.sdk.video.NERtcVideoFrame;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads raw YUV frames of the given size from a file (type 0 I420, 1 NV21) and pushes them to the
 * engine at the given frame rate with the given rotation, starting over at the file's end.
 */
public class ExternalYuvVideoSource implements ExternalVideoSource {

    private static final String TAG = "ExternalYuvVideoSource";

    private final NERtcVideoFrame.Format format;
    private final String path;
    private final int width;
    private final int height;
    private final int fps;
    private final int rotation;
    private HandlerThread thread;
    private Handler handler;
    private RandomAccessFile file;
    private long startTime;
    private long frameCount;

    public ExternalYuvVideoSource(int type, String path, int width, int height, int fps, int rotation) {
        // Any type other than 1 is read as I420.
        this.format = type == 1 ? NERtcVideoFrame.Format.NV21 : NERtcVideoFrame.Format.I420;
        this.path = path;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.rotation = rotation;
    }

    /**
     * Bytes of one frame: a full luma plane and two chroma planes (I420) or one interleaved
     * plane (NV21) of half the width and height, rounded up.
     */
    public static int frameSize(int width, int height) {
        // For example, 640x480 gives 307200 + 2*320*240 = 460800 bytes; for 641x481 the chroma is
        // rounded up to 321x241.
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    @Override
    public synchronized void start() {
        try {
            // If the file cannot be opened, start returns without a thread and no frames are
            // pushed.
            file = new RandomAccessFile(path, "r");
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + path, e);
            return;
        }
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        // Frame due times are counted from here.
        startTime = SystemClock.uptimeMillis();
        frameCount = 0;
        handler.post(this::pushFrame);
    }

    @Override
    public synchronized void stop() {
        // pushFrame is synchronized like stop. A frame step already running finishes before the
        // file closes, and a later one finds file null.
        if (thread != null) {
            handler.removeCallbacksAndMessages(null);
            thread.quitSafely();
            thread = null;
        }
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Log.w(TAG, "close " + path, e);
            }
            file = null;
        }
    }

    private synchronized void pushFrame() {
        if (file == null) {
            return;
        }
        byte[] data = new byte[frameSize(width, height)];
        try {
            // When fewer bytes are left than one frame, a trailing partial frame is skipped and
            // reading starts over. A file shorter than one frame fails readFully, which ends the
            // pushes.
            if (file.length() - file.getFilePointer() < data.length) {
                file.seek(0);
            }
            file.readFully(data);
        } catch (IOException e) {
            Log.e(TAG, "no whole frame in " + path, e);
            return;
        }
        NERtcVideoFrame frame = new NERtcVideoFrame();
        frame.format = format;
        frame.data = data;
        frame.width = width;
        frame.height = height;
        frame.rotation = rotation;
        frame.timeStamp = SystemClock.uptimeMillis();
        NERtcEx.getInstance().pushExternalVideoFrame(frame);
        // For example, at 30 fps frame 31 is due 31 * 1000 / 30 = 1033 ms after start.
        frameCount++;
        // frames are due at fixed times from the start, so the rate does not drift
        handler.postAtTime(this::pushFrame, startTime + frameCount * 1000 / fps);
    }
}
