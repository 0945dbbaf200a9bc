package com.tencent.edu.arm.player.proxy;

/**
 * A cache the player plays its source through.
 */
public interface IPlayCache {
}
