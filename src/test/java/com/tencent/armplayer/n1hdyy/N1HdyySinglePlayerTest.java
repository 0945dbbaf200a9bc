/*
 * Runs N1HdyySinglePlayer's static API under Robolectric inside a real AppActivity, checking
 * results through the JavaScript it emits. An in-process HTTP server on loopback serves files from
 * the test media folder, and EvalCapture records the script text that await searches. Each test
 * starts from a fresh player singleton and a fresh server, and await pumps the main looper so
 * callbacks posted there run while the test waits.
 */
package com.tencent.armplayer.n1hdyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.EvalCapture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class N1HdyySinglePlayerTest {
    private static final String JS = "cc.MediaPlayerController.MediaPlayerMessage(";
    private AppActivity activity;
    private HttpServer server;
    private String base;
    private EvalCapture capture;

    @Before
    public void start() throws Exception {
        // Clears the static ins field so no player state from an earlier test's activity carries
        // over.
        Field ins = N1HdyySinglePlayer.class.getDeclaredField("ins");
        ins.setAccessible(true);
        ins.set(null, null);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Port 0 lets the system pick a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // getPath excludes the query, so "clip1s.mp4?sign=1" serves clip1s.mp4.
                byte[] body = Files.readAllBytes(Paths.get("src/test/resources/media", exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (NoSuchFileException e) {
                // Length -1 sends the 404 with no body, which the preload test relies on for its
                // error event.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        capture = new EvalCapture();
    }

    @After
    public void stop() {
        capture.close();
        server.stop(0);
    }

    /**
     * Polls for up to 5 s, idling the main looper every 10 ms, and fails with the whole captured
     * text as the message.
     */
    private String await(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!capture.js().contains(text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String js = capture.js();
        assertTrue(js, js.contains(text));
        return js;
    }

    @Test
    public void twoPlayersPlayAnAssetAndAUrlWithEventsAsJavaScript() throws Exception {
        int a = N1HdyySinglePlayer.creatorMediaPlayer();
        int b = N1HdyySinglePlayer.creatorMediaPlayer();
        N1HdyySinglePlayer.setDataSource(a, "@assets/video/clip1s.mp4");
        N1HdyySinglePlayer.play(a);
        N1HdyySinglePlayer.setDataSource(b, base + "clip2s.mp4");
        N1HdyySinglePlayer.play(b);
        // Each event reaches JavaScript as MediaPlayerMessage("name","<id>_n1_<args>"), where the
        // id is the one creatorMediaPlayer returned.
        String js = await(JS + "\"playComplate\",\"" + a + "_n1_\")");
        // 48,32 is the frame size of clip1s.mp4.
        assertTrue(js, js.contains(JS + "\"OnVideoSizeChanged\",\"" + a + "_n1_48,32\")"));
        // onPrepared must be emitted before playBegin for the same player.
        assertTrue(js, js.indexOf(JS + "\"onPrepared\",\"" + a) < js.indexOf(JS + "\"playBegin\",\"" + a));
        await(JS + "\"playBegin\",\"" + b + "_n1_\")");
        // Duration is reported in seconds: 2.0 for clip2s.mp4.
        assertEquals(2.0f, N1HdyySinglePlayer.duration(b), 0f);
        N1HdyySinglePlayer.pause(b);
        N1HdyySinglePlayer.seek(b, 1.5f);
        await(JS + "\"seekComplete\",\"" + b + "_n1_\")");
        assertEquals(1.5f, N1HdyySinglePlayer.currTime(b), 0f);
        // The buffered time equals the full duration because the local server delivers the whole
        // file.
        assertEquals(2.0f, N1HdyySinglePlayer.getBufferTime(b), 0f);
    }

    @Test
    public void preloadCachesTheUrlToAFileOrReportsTheError() throws Exception {
        String url = base + "clip1s.mp4?sign=1";
        N1HdyySinglePlayer.addPreload(url, 0);
        // The finish event names the URL without its query, while isPreloaded is asked with the
        // query and still answers 1.
        await(JS + "\"onPreloadFinish\",\"" + base + "clip1s.mp4\")");
        assertEquals(1, N1HdyySinglePlayer.isPreloaded(url));
        File[] cached = new File(activity.getExternalCacheDir(), "arm").listFiles();
        // 1534 bytes is the size of clip1s.mp4, so the whole file was cached under the external
        // cache's arm folder.
        assertEquals(1534, cached[0].length());
        N1HdyySinglePlayer.addPreload(base + "missing.mp4", 0);
        await(JS + "\"onPreloadError\",\"" + base + "missing.mp4\")");
        assertEquals(0, N1HdyySinglePlayer.isPreloaded(base + "missing.mp4"));
        N1HdyySinglePlayer.clearAllPreload();
        assertEquals(0, N1HdyySinglePlayer.isPreloaded(url));
    }

    @Test
    public void eachNetworkChangeReachesJavaScriptOnce() throws Exception {
        // init is called first; the broadcasts that follow are expected to produce networkChange
        // messages.
        N1HdyySinglePlayer.init();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling between broadcasts lets the first one be handled while Wi-Fi is still the active
        // network.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String js = await(JS + "\"networkChange\",\"onNet2None\")");
        // Exact equality proves the capture holds just these two messages, one per change, with no
        // duplicates.
        assertEquals(JS + "\"networkChange\",\"onNet2Wifi\")\n" + JS + "\"networkChange\",\"onNet2None\")\n", js);
    }

    @Test
    public void h265NeedsAHardwareHevcDecoder() throws Exception {
        // Decoders under OMX.google and c2.android count as software, the vendor one does not.
        assertTrue(N1HdyySinglePlayer.isSWCodec("OMX.google.hevc.decoder"));
        assertTrue(N1HdyySinglePlayer.isSWCodec("c2.android.hevc.decoder"));
        assertFalse(N1HdyySinglePlayer.isSWCodec("OMX.qcom.video.decoder.hevc"));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080);
        for (String name : new String[] {"OMX.qcom.video.decoder.hevc", "c2.qti.hevc.decoder", "OMX.Exynos.HEVC.Decoder"}) {
            // Resetting leaves a single decoder in the list, so each vendor name is checked on its
            // own.
            ShadowMediaCodecList.reset();
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
            assertEquals(name, 1, N1HdyySinglePlayer.isSupportH265());
        }
    }

    @Test
    public void volumeBrightnessAndClipboardReachTheDevice() throws Exception {
        N1HdyySinglePlayer.setBrightness(0.5f);
        // 0.5 × 255 = 127.5 is read back as 127/255.
        assertEquals(127 / 255f, N1HdyySinglePlayer.getBrightness(), 0f);
        N1HdyySinglePlayer.setVolume(0.5f);
        // 0.5 of a 15-step range is 7.5; the test expects 8/15.
        assertEquals(8 / 15f, N1HdyySinglePlayer.getVolume(), 0f);
        N1HdyySinglePlayer.copyToPasteboard("room 42");
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
