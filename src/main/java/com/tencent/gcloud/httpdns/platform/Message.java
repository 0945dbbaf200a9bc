package com.tencent.gcloud.httpdns.platform;

/** A message to the game engine: the callback method's name and its body. */
public final class Message {
    final String name;
    final String body;

    /** The third argument's meaning is not known; the channel does not use it. */
    public Message(String name, String body, boolean flag) {
        this.name = name;
        this.body = body;
    }
}
