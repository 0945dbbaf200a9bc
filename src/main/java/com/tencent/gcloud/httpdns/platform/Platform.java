/*
 * Holds one process-wide channel, replaced on each install, that forwards messages to the
 * configured Unity game object through UnitySendMessage. get returns null until install has run,
 * so sendMessage can only be reached after install.
 */
package com.tencent.gcloud.httpdns.platform;

import com.tencent.msdk.dns.base.d.a;
import com.unity3d.player.UnityPlayer;

/** The message channel to the game engine (Unity): messages go to the configured game object. */
public final class Platform {
    /**
     * volatile, so an instance installed on one thread is seen by get on another.
     */
    private static volatile Platform sInstance;
    private final IMessageChannelConfig mConfig;

    private Platform(IMessageChannelConfig config) {
        mConfig = config;
    }

    public static void install(IMessageChannelConfig config) {
        sInstance = new Platform(config);
        a.a("Platform.install(%s, %s)", config.getJniClass().getName(), config.getUnityGameObjectName());
    }

    public static Platform get() {
        return sInstance;
    }

    public void sendMessage(Message message) {
        UnityPlayer.UnitySendMessage(mConfig.getUnityGameObjectName(), message.name, message.body);
    }
}
