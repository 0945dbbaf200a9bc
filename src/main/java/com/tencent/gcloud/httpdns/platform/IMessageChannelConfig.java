package com.tencent.gcloud.httpdns.platform;

/** What the message channel to the game engine is set up with. */
public interface IMessageChannelConfig {
    Class<?> getJniClass();

    String getUnityGameObjectName();
}
