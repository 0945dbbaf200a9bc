package com.tencent.edu.arm.player;

/**
 * One download task as the listener sees it: sizes in bytes and, once known, the local path to play.
 */
public class ARMDownloadMedia {
    public int tid;
    public String url;
    public long size;
    public long downloadSize;
    public String playPath;
}
