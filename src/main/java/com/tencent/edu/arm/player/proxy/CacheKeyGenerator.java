package com.tencent.edu.arm.player.proxy;

/**
 * Names the cache entry of a URL.
 */
public interface CacheKeyGenerator {
}
