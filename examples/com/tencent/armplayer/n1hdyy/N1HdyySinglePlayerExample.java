/*
 * Drives N1HdyySinglePlayer's static entry points the way engine scripts would, with media served
 * from a loopback HTTP server and the captured JavaScript checked after each step. Every call goes
 * through gl, which posts the work to the GL thread with Cocos2dxHelper.runOnGLThread and idles
 * the main looper until the result arrives. await then idles the looper until a marker appears in
 * the JavaScript captured since the previous wait, using the field seen as the boundary. The steps
 * run in a fixed order: init before players are created, the preload before the server is stopped,
 * and the decoder list filled before the first H.265 query.
 */
package com.tencent.armplayer.n1hdyy;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.EvalCapture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Does the engine's scripts' part: calls N1HdyySinglePlayer's statics on the GL thread as the
 * scripts would and prints, after each step, the JavaScript it evaluated.
 */
@RunWith(RobolectricTestRunner.class)
public class N1HdyySinglePlayerExample {
    /**
     * Records the JavaScript the engine evaluates; js() returns the whole text so far, and it only
     * grows, which is why await can search from an offset.
     */
    private EvalCapture capture;
    /**
     * Length of capture.js() already consumed: each await searches only the text after it, then
     * moves it to the end so the next wait cannot match an older event.
     */
    private int seen;

    /** Runs a script call on the engine's GL thread and returns its result. */
    static <T> T gl(Callable<T> call) throws Exception {
        // Completed on the GL thread with either the call's value or its throwable, so
        // result.get() below rethrows a failure wrapped in an ExecutionException.
        CompletableFuture<T> result = new CompletableFuture<>();
        Cocos2dxHelper.runOnGLThread(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Idling the main looper every 5 ms lets any work the call posts there run while this
        // thread waits; the loop has no timeout, so a call that never completes blocks here.
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    /** Lets the main looper run until the JavaScript evaluated since the last wait holds text (or 3 s pass). */
    private void await(String until) throws Exception {
        // Deadline 3000 ms from now; reaching it is not an error, the method just goes on, so a
        // missed event only shows as missing output.
        long end = System.currentTimeMillis() + 3000;
        while (!capture.js().substring(seen).contains(until) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // After the marker is seen or time runs out, 100 ms more and one idle let trailing
        // evaluations of the same step arrive before seen is moved, so they count toward this step
        // and the next wait does not match them.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        seen = capture.js().length();
    }

    @Test
    public void scripts() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Port 0 lets the system pick a free port on the loopback address, read back into base
        // below; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The request path is joined under src/test/resources/media, e.g. /clip2s.mp4
                // reads src/test/resources/media/clip2s.mp4; getPath leaves out a query, so the
                // preload URL with ?sign=1 is served clip1s.mp4.
                byte[] body = Files.readAllBytes(Paths.get("src/test/resources/media", exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (NoSuchFileException e) {
                // A missing file answers 404 with length -1, meaning no body; the missing.mp4
                // preload below hits this branch.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // seen starts at 0, so the first await searches everything captured from this point on.
        capture = new EvalCapture();
        try {
            // init runs before anything else; the two creatorMediaPlayer calls then return the ids
            // a and b that every later call names.
            gl(() -> { N1HdyySinglePlayer.init(); return null; });
            int a = gl(N1HdyySinglePlayer::creatorMediaPlayer);
            int b = gl(N1HdyySinglePlayer::creatorMediaPlayer);
            System.out.println("players " + a + " and " + b);

            System.out.println("-- player " + a + " plays @assets/video/clip1s.mp4");
            gl(() -> { N1HdyySinglePlayer.setDataSource(a, "@assets/video/clip1s.mp4"); N1HdyySinglePlayer.play(a); return null; });
            // The marker is the event name and player id as they appear quoted in the evaluated
            // JavaScript, e.g. playComplate","1 when a is 1, so the wait is for this player's
            // event rather than any player's.
            await("playComplate\",\"" + a);
            System.out.println("-- player " + b + " plays " + base + "clip2s.mp4");
            gl(() -> { N1HdyySinglePlayer.setDataSource(b, base + "clip2s.mp4"); N1HdyySinglePlayer.play(b); return null; });
            await("playBegin\",\"" + b);
            // About 300 ms of playback before the pause, so pause and seek act on a player that
            // has started.
            Thread.sleep(300);
            System.out.println("-- pause, seek to 1.5 s");
            // pause and seek run in one GL task; the wait matches seekComplete without a player
            // id.
            gl(() -> { N1HdyySinglePlayer.pause(b); N1HdyySinglePlayer.seek(b, 1.5f); return null; });
            await("seekComplete");
            // Each getter is its own gl round trip, so the four values are read at slightly
            // different moments.
            System.out.println("duration " + gl(() -> N1HdyySinglePlayer.duration(b)) + " s, current " + gl(() -> N1HdyySinglePlayer.currTime(b))
                    + " s, buffered " + gl(() -> N1HdyySinglePlayer.getBufferTime(b)) + " s, network speed " + gl(() -> N1HdyySinglePlayer.getNetworkSpeed(b)) + " B/s");
            System.out.println("-- play on at speed 2");
            gl(() -> { N1HdyySinglePlayer.setSpeed(b, 2f); N1HdyySinglePlayer.play(b); return null; });
            await("playComplate\",\"" + b);

            // A query string makes a URL distinct from the plain clip1s.mp4 one while the handler
            // still serves the same file.
            String preload = base + "clip1s.mp4?sign=1";
            System.out.println("preloaded before: " + gl(() -> N1HdyySinglePlayer.isPreloaded(preload)));
            System.out.println("-- preload " + preload);
            gl(() -> { N1HdyySinglePlayer.addPreload(preload, b); return null; });
            await("onPreloadFinish");
            System.out.println("preloaded after: " + gl(() -> N1HdyySinglePlayer.isPreloaded(preload)));
            System.out.println("-- preload " + base + "missing.mp4");
            // missing.mp4 is not in the media directory, so the handler answers 404 and the wait
            // is for onPreloadError.
            gl(() -> { N1HdyySinglePlayer.addPreload(base + "missing.mp4", b); return null; });
            await("onPreloadError");
            // From here no server answers on base, so playing preload next has no HTTP source;
            // finally stops the server again.
            server.stop(0);
            System.out.println("-- server stopped; player " + a + " plays the preloaded URL");
            gl(() -> { N1HdyySinglePlayer.setDataSource(a, preload); N1HdyySinglePlayer.play(a); return null; });
            await("playComplate\",\"" + a);
            // isPreloaded on the same URL after clearPreload shows whether the entry was dropped.
            gl(() -> { N1HdyySinglePlayer.clearPreload(preload); return null; });
            System.out.println("preloaded after clearPreload: " + gl(() -> N1HdyySinglePlayer.isPreloaded(preload)));

            gl(() -> { N1HdyySinglePlayer.setPlayerVolume(a, 0.3f); N1HdyySinglePlayer.setVolume(0.5f); N1HdyySinglePlayer.setBrightness(0.5f); return null; });
            System.out.println("player volume " + gl(() -> N1HdyySinglePlayer.getPlayerVolume(a)) + ", music volume " + gl(N1HdyySinglePlayer::getVolume)
                    + ", brightness " + gl(N1HdyySinglePlayer::getBrightness));
            gl(() -> { N1HdyySinglePlayer.copyToPasteboard("room 42"); return null; });
            // copyToPasteboard ran on the GL thread; idling the main looper lets any clipboard
            // work posted there finish before the clip is read.
            shadowOf(Looper.getMainLooper()).idle();
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());

            // The platform reads its decoder list once, so the host gives it before the first ask.
            ShadowMediaCodecList.addCodec(codec("c2.android.hevc.decoder"));
            // Both decoders are added, each with an HEVC 1920x1080 format from codec(), before
            // isSupportH265 is asked.
            ShadowMediaCodecList.addCodec(codec("OMX.qcom.video.decoder.hevc"));
            System.out.println("H.265 with decoders c2.android.hevc.decoder, OMX.qcom.video.decoder.hevc: " + gl(N1HdyySinglePlayer::isSupportH265));

            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // TYPE_WIFI, TYPE_MOBILE and -1; a negative type sets a null active network, i.e. no
            // connection.
            int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
            for (int type : types) {
                shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
                // CONNECTIVITY_ACTION is sent after each change so receivers registered for it run
                // with the new active network.
                activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                System.out.println("-- network type " + type);
                // Expected event by type: -1 gives onNet2None, 1 (TYPE_WIFI) gives onNet2Wifi, and
                // anything else, here TYPE_MOBILE which is 0, gives onNet2Mobile.
                await(type < 0 ? "onNet2None" : type == 1 ? "onNet2Wifi" : "onNet2Mobile");
            }
            gl(() -> { N1HdyySinglePlayer.stop(a); N1HdyySinglePlayer.stop(b); return null; });
        } finally {
            // The capture is closed and the server stopped even when a step throws.
            capture.close();
            server.stop(0);
        }
    }

    private static MediaCodecInfo codec(String name) {
        // A non-encoder codec whose capabilities carry an HEVC video format at 1920x1080 and the
        // flexible YUV 4:2:0 colour format, so the codec list reports it as an H.265 decoder.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build();
    }
}
