package com.tencent.edu.arm.player.network;

/**
 * Resolves a host over HTTP DNS for the player.
 */
public interface IIPOverHttpDNSProvider {
}
