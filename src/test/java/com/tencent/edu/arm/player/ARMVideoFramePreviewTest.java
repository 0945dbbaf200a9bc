/*
 * Checks that ARMVideoFramePreview returns frames at asked positions scaled to 16 × 12. Callbacks
 * put bytes on a queue, with an empty array for failure, so the test can wait on each frame in
 * turn.
 */
package com.tencent.edu.arm.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ARMVideoFramePreviewTest {
    @Test
    public void framesAtPositionsScaledToAskedSize() throws Exception {
        // onFailure adds an empty array so poll still returns and the later checks fail instead of
        // waiting.
        BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(2);
        ARMVideoFramePreview preview = new ARMVideoFramePreview();
        preview.setCallback(new ARMVideoFramePreview.Callback() {
            public void onSuccess(byte[] img) {
                frames.add(img);
            }

            public void onFailure() {
                frames.add(new byte[0]);
            }
        });
        preview.setDataSource(new File(AsyncArmPlayerTest.MEDIA + "colors2s.mp4").getPath(), "0", 16, 12);
        preview.enablePreview();
        // The media is red for its first second and blue for its second.
        for (int[] expected : new int[][] {{500, 0xff0000}, {1500, 0x0000ff}}) {
            // 500 ms falls in the red first second and 1500 ms in the blue second one.
            preview.seekLoadFrame(expected[0]);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(frames.poll(5, TimeUnit.SECONDS)));
            assertEquals(16, image.getWidth());
            assertEquals(12, image.getHeight());
            // The centre pixel is checked, with alpha masked off.
            assertEquals(expected[1], image.getRGB(8, 6) & 0xffffff);
        }
        preview.release();
    }
}
