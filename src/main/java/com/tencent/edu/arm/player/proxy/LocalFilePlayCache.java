package com.tencent.edu.arm.player.proxy;

/**
 * Plays a URL from its local file once the play cache holds it (see ARMPlayer.cacheMedia).
 */
public class LocalFilePlayCache implements IPlayCache {
}
