package com.tencent.edu.arm.player;

/**
 * One download task as ARMDownload reports it.
 */
public class ARMDownloadMedia {
    public int tid;
    public String url;
    public String playPath;
    public long size;
    public long downloadSize;
}
