package com.tencent.gcloud.transceivertool;

/** The game's receiver of signal-pipe messages, registered with TransceiverManager.registerCallback. */
public interface VmpCallback {
    /** Gets a JSON string such as {"signalpipe":"name"}; returns the game's result code. */
    int notifySystemInfo(String json);
}
