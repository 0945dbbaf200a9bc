/*
 * Calls FFmpegApi directly: it Base64-encodes four bytes, reads a small H.264 test clip's
 * duration, size, frame count and codec into a Bundle, and checks that a non-media file gives null
 * metadata.
 */
package com.tencent.edu.arm.player.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFmpegApiTest {
    @Test
    public void base64AndMetadataFromFile() {
        assertEquals("AP8QYQ==", FFmpegApi.av_base64_encode(new byte[] {0, -1, 16, 97}));
        Bundle meta = FFmpegApi._nGetMediaMetaData("src/test/resources/media/colors2s.mp4");
        // Duration is read in milliseconds for this two-second clip.
        assertEquals(2000, meta.getLong("duration"));
        assertEquals(64, meta.getInt("width"));
        assertEquals(48, meta.getInt("height"));
        assertEquals(10, meta.getInt("frames"));
        assertEquals("h264", meta.getString("video_codec"));
        // A readable file that is not media gives null rather than an empty Bundle.
        assertNull(FFmpegApi._nGetMediaMetaData("pom.xml"));
    }
}
