package com.tencent.edu.arm.player.misc;

/**
 * One track (video, audio, text) of a source.
 */
public interface ITrackInfo {
}
