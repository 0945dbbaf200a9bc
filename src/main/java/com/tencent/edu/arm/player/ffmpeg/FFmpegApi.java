/*
 * Declares static native entry points for Base64-encoding bytes and reading a file's media
 * metadata into a Bundle.
 */
package com.tencent.edu.arm.player.ffmpeg;

import android.os.Bundle;

/**
 * 封装ffmpeg native 库
 */
public class FFmpegApi {

    public static native String av_base64_encode(byte[] data);

    public static native Bundle _nGetMediaMetaData(String filepath);


}
