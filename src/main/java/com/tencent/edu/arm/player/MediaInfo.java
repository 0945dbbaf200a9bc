package com.tencent.edu.arm.player;

/**
 * What a player reports about itself and its source.
 */
public class MediaInfo {
    public String mMediaPlayerName;
    public String mDataSource;
}
