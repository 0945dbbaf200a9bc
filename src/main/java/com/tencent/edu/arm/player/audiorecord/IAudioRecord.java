package com.tencent.edu.arm.player.audiorecord;

/**
 * Controls of a PCM capture.
 */
public interface IAudioRecord {
    void start();

    void pause();

    void stop();

    void destroy();
}
