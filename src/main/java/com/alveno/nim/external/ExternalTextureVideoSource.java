/*
 * start spins up the thread and posts open, which picks the file's video track, makes an EGL
 * context and an OES texture with a Surface around it, and configures the decoder to render onto
 * that Surface. decode then re-posts itself on the handler, feeding at most one sample and taking
 * at most one output buffer per step. Each rendered buffer makes the SurfaceTexture call pushFrame
 * on the same handler, which latches the texture and sends it. stop drops pending steps and posts
 * close, which releases decoder, extractor, surfaces and EGL in that order. The decoder,
 * extractor, EGL and texture fields are used only on the handler's thread.
 */
package com.alveno.nim.external;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.netease.lava.nertc.sdk.NERtcEx;
import com.netease.lava.nertc.sdk.video.NERtcVideoFrame;

import java.nio.ByteBuffer;

/**
 * Plays a video file into an OES texture, at the pace of its presentation times and starting over
 * at its end, and pushes each texture frame to the engine. Decoding and GL run on one thread.
 */
public class ExternalTextureVideoSource implements ExternalVideoSource {

    private static final String TAG = "ExternalTextureVideoSource";

    private final String path;
    /**
     * Reused for every dequeued output buffer; its presentationTimeUs paces the frames and its
     * flags mark the end of the stream.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Refilled by every pushFrame; each frame gets its own copy.
     */
    private final float[] transform = new float[16];
    private HandlerThread thread;
    private Handler handler;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private int texture;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int width;
    private int height;
    private int rotation;
    /** Uptime at which the track's time 0 is shown, -1 before the first frame of a pass. */
    private long startTime = -1;
    /**
     * Set once end of stream is queued to the decoder, so no more samples are read until the loop
     * starts over.
     */
    private boolean inputDone;

    public ExternalTextureVideoSource(String path, Context context) {
        // the file is read by path; the context is not needed for it
        this.path = path;
    }

    @Override
    public synchronized void start() {
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        // open runs on the new thread, so the EGL context it makes current stays bound to the
        // thread that pushFrame and close run on.
        handler.post(this::open);
    }

    @Override
    public synchronized void stop() {
        if (thread != null) {
            // Drops pending decode steps so nothing is decoded after close.
            handler.removeCallbacksAndMessages(null);
            // close is posted before quitSafely because a quitting looper takes no new messages;
            // quitSafely still runs messages already queued, so close happens.
            handler.post(this::close);
            thread.quitSafely();
            thread = null;
        }
    }

    /**
     * Opens the file's first video track, the texture it is decoded into, and the decoder.
     */
    private void open() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaFormat format = null;
            // The loop stops at the first track whose MIME type is video.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat track = extractor.getTrackFormat(i);
                String mime = track.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    format = track;
                }
            }
            if (format == null) {
                Log.e(TAG, "no video track in " + path);
                close();
                return;
            }
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Rotation is optional in the format; without it frames go out with 0.
            rotation = format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // The texture and its Surface must exist first, since configure takes the Surface as
            // the decoder's output.
            createTexture();
            decoder.configure(format, surface, null, 0);
            decoder.start();
            Log.i(TAG, "decoding " + format.getString(MediaFormat.KEY_MIME) + " " + width + "x" + height + " from " + path);
            handler.post(this::decode);
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + path, e);
            close();
        }
    }

    /**
     * An EGL context current on this thread, with an OES texture and the surface the decoder
     * draws into it.
     */
    private void createTexture() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // A 1x1 pbuffer exists only so the context can be made current; nothing is drawn to it.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        surfaceTexture = new SurfaceTexture(texture);
        // The listener runs on the handler, the thread where the context is current, which
        // updateTexImage needs.
        surfaceTexture.setOnFrameAvailableListener(st -> pushFrame(), handler);
        surface = new Surface(surfaceTexture);
    }

    /**
     * Feeds the decoder and shows its next frame when its time has come; at the end of the
     * track it starts over.
     */
    private void decode() {
        if (decoder == null) {
            return;
        }
        if (!inputDone) {
            // A timeout of 0 keeps each step from blocking; if no input buffer is free, the next
            // step tries again.
            int in = decoder.dequeueInputBuffer(0);
            if (in >= 0) {
                ByteBuffer buffer = decoder.getInputBuffer(in);
                int size = extractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples; an empty buffer with
                // the end-of-stream flag passes that on to the decoder.
                if (size < 0) {
                    decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
        }
        int out = decoder.dequeueOutputBuffer(info, 0);
        // Wait used when no frame came out (no buffer yet or a format change); a rendered frame
        // polls again at once.
        long delay = 5;
        if (out >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            decoder.releaseOutputBuffer(out, false);
            // Seek back to the start, flush what the decoder holds, and re-anchor the clock on the
            // next frame.
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            decoder.flush();
            inputDone = false;
            startTime = -1;
        } else if (out >= 0) {
            long now = SystemClock.uptimeMillis();
            if (startTime < 0) {
                // The first frame of a pass is due now: a first frame at 33000 us gives startTime
                // = now - 33, and a frame at 66000 us is then due 33 ms later.
                startTime = now - info.presentationTimeUs / 1000;
            }
            long due = startTime + info.presentationTimeUs / 1000;
            if (due > now) {
                // Sleeps on the handler thread, so a pushFrame queued for the previous frame waits
                // as well.
                SystemClock.sleep(due - now);
            }
            // true renders the buffer onto the Surface, which fires the frame-available listener
            // and so pushFrame.
            decoder.releaseOutputBuffer(out, true);
            delay = 0;
        }
        handler.postDelayed(this::decode, delay);
    }

    private void pushFrame() {
        // Null once close has run.
        if (surfaceTexture == null) {
            return;
        }
        // Latches the newest decoded image into the texture; this needs the EGL context current on
        // this thread.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transform);
        NERtcVideoFrame frame = new NERtcVideoFrame();
        frame.format = NERtcVideoFrame.Format.TEXTURE_OES;
        frame.textureId = texture;
        // Copied because the next frame overwrites transform.
        frame.transformMatrix = transform.clone();
        frame.width = width;
        frame.height = height;
        frame.rotation = rotation;
        // The push time, not the frame's presentation time.
        frame.timeStamp = SystemClock.uptimeMillis();
        NERtcEx.getInstance().pushExternalVideoFrame(frame);
    }

    private void close() {
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "decoder not started", e);
            }
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        // The Surface is released before the SurfaceTexture it wraps.
        if (surface != null) {
            surface.release();
            surfaceTexture.release();
            surface = null;
            surfaceTexture = null;
        }
        if (eglDisplay != null) {
            // The texture is deleted while the context is still current; then the context is
            // unbound and surface, context and display are destroyed.
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
            // With every field nulled, a second close does nothing.
            eglDisplay = null;
        }
    }
}
