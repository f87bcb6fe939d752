package com.alveno.nim.external;

/**
 * A video source that replaces the camera: once started, it pushes its frames to the engine
 * ({@code NERtcEx.pushExternalVideoFrame}) until stopped.
 */
public interface ExternalVideoSource {

    /**
     * Begins pushing frames to the engine; stop ends it and frees what start opened.
     */
    void start();

    void stop();
}
