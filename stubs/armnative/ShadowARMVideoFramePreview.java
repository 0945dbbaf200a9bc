/*
 * Stand-in for the frame-preview part of the native armplayer library behind ARMVideoFramePreview
 * (a Robolectric shadow). The media (a file, or an http URL fetched once into the cache path) is
 * decoded with jcodec; preload and seekLoadFrame hand the frame shown at the asked millisecond,
 * scaled to the size given with the data source, to the callback as PNG bytes on a worker thread,
 * or call onFailure. The cache size is not enforced.
 */
package armnative;

import com.tencent.edu.arm.player.ARMVideoFramePreview;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Turns ARMVideoFramePreview's native calls into one background job per request. The callback, URL
 * and size are captured under the lock, then a single worker thread fetches or reuses the media
 * file and decodes the frame, so requests run one after another in call order. Nothing happens
 * when no callback is set. onFailure comes at once when preview is not enabled or no data source
 * is set, or later on the worker when any step throws. Release clears the URL and disables
 * preview.
 */
@Implements(ARMVideoFramePreview.class)
public class ShadowARMVideoFramePreview {
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "armpreview-native");
        t.setDaemon(true);
        return t;
    });

    private ARMVideoFramePreview.Callback mCallback;
    private String mUrl;
    private int mWidth;
    private int mHeight;
    private boolean mEnabled;
    private String mCachePath = System.getProperty("java.io.tmpdir");

    @Implementation
    protected synchronized void _setCallback(ARMVideoFramePreview.Callback callback) {
        mCallback = callback;
    }

    @Implementation
    protected synchronized void _setDataSource(String url, String curPos, int videoWidth, int videoHeight) {
        mUrl = url;
        mWidth = videoWidth;
        mHeight = videoHeight;
    }

    @Implementation
    protected synchronized void _setCachePath(String path) {
        mCachePath = path;
    }

    @Implementation
    protected synchronized boolean _enablePreview() {
        mEnabled = true;
        return true;
    }

    @Implementation
    protected void _preload(long curPos) {
        _seekLoadFrame(curPos);
    }

    @Implementation
    protected synchronized void _seekLoadFrame(long seekPos) {
        final ARMVideoFramePreview.Callback callback = mCallback;
        final String url = mUrl;
        final int width = mWidth;
        final int height = mHeight;
        if (callback == null) {
            return;
        }
        if (!mEnabled || url == null) {
            callback.onFailure();
            return;
        }
        final File cache = new File(mCachePath, "preview_" + Integer.toHexString(url.hashCode()) + ".mp4");
        sWorker.execute(() -> {
            byte[] image;
            try {
                image = frame(media(url, cache), seekPos, width, height);
            } catch (Exception e) {
                callback.onFailure();
                return;
            }
            callback.onSuccess(image);
        });
    }

    @Implementation
    protected synchronized void _release() {
        mEnabled = false;
        mUrl = null;
    }

    private static File media(String url, File cache) throws Exception {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return new File(url.startsWith("file://") ? url.substring(7) : url);
        }
        if (!cache.exists()) {
            File part = new File(cache.getPath() + ".part");
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part.toPath(), cache.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return cache;
    }

    /**
     * Decodes the frame at positionMs and returns it scaled to width x height as PNG.
     */
    static byte[] frame(File media, long positionMs, int width, int height) throws Exception {
        Picture picture = FrameGrab.getFrameAtSec(media, positionMs / 1000.0);
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        byte[] data = rgb.getPlaneData(0);
        BufferedImage decoded = new BufferedImage(picture.getCroppedWidth(), picture.getCroppedHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < decoded.getHeight(); y++) {
            for (int x = 0; x < decoded.getWidth(); x++) {
                int i = (y * rgb.getWidth() + x) * 3;
                decoded.setRGB(x, y, (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128));
            }
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(decoded, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        return png.toByteArray();
    }
}
