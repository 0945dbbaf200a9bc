/*
 * Sets up an ARMVideoFramePreview whose callback puts each PNG, or the string failure, into a
 * queue, then asks frames by position and decodes each with ImageIO. Each request is followed by a
 * 5 s poll on that queue, so results are taken in the order they arrive. After release one more
 * seekLoadFrame shows what the callback gives then.
 */
package com.tencent.edu.arm.player;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import armnative.VodServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Does a library caller's part: asks two preview frames (0.5 s: red, 1.5 s: blue) of a media file
 * at 32x24 and prints each image's size and colours, one of the file served by URL, then one
 * after release.
 */
@RunWith(RobolectricTestRunner.class)
public class ARMVideoFramePreviewExample {
    @Test
    public void preview() throws Exception {
        // Capacity 4 is enough as each request is polled before the next; add throws if more than
        // four results pile up.
        BlockingQueue<Object> frames = new ArrayBlockingQueue<>(4);
        ARMVideoFramePreview preview = new ARMVideoFramePreview();
        preview.setCallback(new ARMVideoFramePreview.Callback() {
            @Override
            public void onSuccess(byte[] img) {
                frames.add(img);
            }

            @Override
            public void onFailure() {
                frames.add("failure");
            }
        });
        preview.setDataSource(new File("src/test/resources/media/colors2s.mp4").getAbsolutePath(), "0", 32, 24);
        System.out.println("enablePreview " + preview.enablePreview());
        for (long pos : new long[] {500, 1500}) {
            preview.seekLoadFrame(pos);
            // If nothing arrives within 5 s, poll gives null and the read below throws; a failure
            // result, being a String, would fail the byte[] cast.
            byte[] png = (byte[]) frames.poll(5, TimeUnit.SECONDS);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            // Pixel (0,0) and the centre (16,12) of the 32x24 image are printed as 24-bit RGB; &
            // 0xffffff drops the alpha byte.
            System.out.printf("frame at %d ms: %d bytes, %dx%d, corner #%06x, centre #%06x%n", pos, png.length,
                    image.getWidth(), image.getHeight(), image.getRGB(0, 0) & 0xffffff, image.getRGB(16, 12) & 0xffffff);
        }
        HttpServer server = VodServer.start(new File("src/test/resources/media"), 0);
        preview.setCachePath(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        preview.setDataSource("http://127.0.0.1:" + server.getAddress().getPort() + "/media/colors2s.mp4", "0", 8, 6);
        // The URL source asks 8x6 frames; the printed width confirms the size, and the cache
        // directory listing shows what was written there.
        preview.preload(1900);
        System.out.println("by URL: " + ImageIO.read(new ByteArrayInputStream((byte[]) frames.poll(5, TimeUnit.SECONDS))).getWidth()
                + " wide, cached " + Arrays.toString(RuntimeEnvironment.getApplication().getCacheDir().list()));
        server.stop(0);
        // release comes before the last seekLoadFrame; whatever arrives within 5 s, or null, is
        // printed as it is.
        preview.release();
        preview.seekLoadFrame(500);
        System.out.println("after release: " + frames.poll(5, TimeUnit.SECONDS));
    }
}
