package com.alveno.nim.support;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Voice change for a screen's audio frames: raises the pitch of 16-bit PCM, mono or stereo, in
 * place, keeping the frame's length. It works while its lifecycle owner lives (from ON_CREATE)
 * and is released on ON_DESTROY; frames outside that, or of another sample size, pass unchanged.
 * Frames may come on the engine's audio thread.
 * <p>
 * The shift runs each channel through a delay line read by two taps whose delays sweep through a
 * window at (1 - PITCH) samples per sample, cross-faded so that each tap is silent where it wraps.
 */
public class SoundTouchLifecycle implements LifecycleEventObserver {

    /** The pitch ratio: 1.5 is a fifth up. */
    private static final float PITCH = 1.5f;
    private static final int WINDOW_MS = 40;

    private boolean ready;
    private int sampleRate;
    private int channels;
    private int window;
    private float[][] history;
    private int writePos;
    private float phase;

    @Override
    public synchronized void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            ready = true;
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            ready = false;
            history = null;
        }
    }

    /**
     * Changes the pitch of {@code length} bytes of PCM from the buffer's position on.
     */
    public synchronized void processBuffer(ByteBuffer data, int length, int bytesPerSample, int sampleRate, int channels) {
        // Only 16-bit mono or stereo is changed. Anything else, and any frame before ON_CREATE or
        // after ON_DESTROY, passes unchanged.
        if (!ready || bytesPerSample != 2 || channels < 1 || channels > 2) {
            return;
        }
        // The delay line is rebuilt when the format changes or after ON_DESTROY dropped it, and
        // the shift restarts from silence.
        if (history == null || sampleRate != this.sampleRate || channels != this.channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            // For example, 48000 Hz gives a 1920-sample window. The line holds two slots more, so
            // both interpolation points stay inside it.
            window = Math.max(2, sampleRate * WINDOW_MS / 1000);
            history = new float[channels][window + 2];
            writePos = 0;
            phase = 0;
        }
        // The duplicate works on the same bytes as little-endian without moving data's position or
        // changing its byte order.
        ByteBuffer pcm = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int start = data.position();
        // Only whole frames are processed; a trailing partial frame is left as it is.
        int frames = Math.min(length, data.remaining()) / (2 * channels);
        int size = window + 2;
        for (int i = 0; i < frames; i++) {
            // The second tap runs half a window behind the first, so one is at full weight where
            // the other wraps.
            float phase2 = (phase + 0.5f) % 1f;
            for (int ch = 0; ch < channels; ch++) {
                int at = start + (i * channels + ch) * 2;
                history[ch][writePos] = pcm.getShort(at);
                float out = tap(history[ch], phase * window) * fade(phase) + tap(history[ch], phase2 * window) * fade(phase2);
                pcm.putShort(at, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(out))));
            }
            writePos = (writePos + 1) % size;
            // With PITCH 1.5 and a 1920 window, phase drops by 0.5/1920 per frame. The delay then
            // shrinks by half a sample per sample, so the taps read 1.5 times as fast as the
            // input.
            phase += (1f - PITCH) / window;
            // Wraps phase into [0, 1).
            phase -= (float) Math.floor(phase);
        }
    }

    /** The sample {@code delay} samples before the newest one, interpolated. */
    private float tap(float[] line, float delay) {
        // One wrap is enough, since the delay is always below the window.
        float pos = writePos - delay;
        if (pos < 0) {
            pos += line.length;
        }
        int i0 = (int) pos;
        float frac = pos - i0;
        return line[i0 % line.length] * (1 - frac) + line[(i0 + 1) % line.length] * frac;
    }

    /** Triangle weight: 0 at the window's ends, 1 in its middle; two taps half a window apart sum to 1. */
    private static float fade(float phase) {
        return 1f - Math.abs(2f * phase - 1f);
    }
}
