package com.tencent.edu.arm.player;

import android.os.Bundle;

import com.tencent.edu.arm.player.ffmpeg.FFmpegApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

/**
 * Does a library caller's part: base64 of a few bytes, and the metadata of two media files and of a
 * file that is not media.
 */
@RunWith(RobolectricTestRunner.class)
public class FFmpegApiExample {
    @Test
    public void ffmpeg() {
        System.out.println("base64 " + FFmpegApi.av_base64_encode("ARM player\u00ff".getBytes(StandardCharsets.ISO_8859_1)));
        for (String path : new String[] {"src/test/resources/media/colors2s.mp4", "src/test/resources/media/clip2s.mp4", "pom.xml"}) {
            Bundle meta = FFmpegApi._nGetMediaMetaData(path);
            StringBuilder line = new StringBuilder(path).append(':');
            for (String key : meta == null ? new TreeSet<String>() : new TreeSet<>(meta.keySet())) {
                line.append(' ').append(key).append('=').append(meta.get(key));
            }
            System.out.println(meta == null ? line.append(" null") : line);
        }
    }
}
