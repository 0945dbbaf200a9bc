/*
 * Serves three URLs from one loopback handler, registers them with priorities in a two-slot
 * ARMPlayerPool and prints which get prepared, then plays the preloaded high one, pauses, resumes
 * to completion, removes it and prepares again. The prepared listener logs each player and hands
 * it back with notifyPrepared. waitFor idles the main looper while polling isPreload, isPlaying or
 * the event log.
 */
package com.tencent.edu.arm.player;

import static com.tencent.edu.arm.player.AsyncArmPlayerExample.waitFor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does a library caller's part: serves three media URLs on loopback and runs a two-slot pool over
 * them, printing which URLs get prepared, then plays a preloaded one.
 */
@RunWith(RobolectricTestRunner.class)
public class ARMPlayerPoolExample {
    @Test
    public void pool() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Strips a leading word and dash, so /high-clip2s.mp4 reads clip2s.mp4; the prefixes
            // give three distinct URLs over two files.
            String name = exchange.getRequestURI().getPath().replaceAll("^/\\w+-", "");
            byte[] body = Files.readAllBytes(Paths.get("src/test/resources/media", name));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String low = base + "low-clip1s.mp4";
        String high = base + "high-clip2s.mp4";
        String mid = base + "mid-clip1s.mp4";

        StringBuilder events = new StringBuilder();
        // Two slots for three preloads with priorities 1, 5 and 3; the wait below expects high (5)
        // and mid (3) prepared and then prints low's state as well.
        ARMPlayerPool pool = new ARMPlayerPool(2);
        pool.setPreparedListener(mp -> {
            events.append("prepared ").append(mp.getDataSource()).append(" duration ").append(mp.getDuration()).append('\n');
            // notifyPrepared is called inside the listener with the same player, after the event
            // is logged.
            pool.notifyPrepared(mp);
        });
        pool.setOnCompletionListener(mp -> events.append("completion ").append(mp.getDataSource()).append('\n'));
        pool.addPreload(low, 1);
        pool.addPreload(high, 5);
        pool.addPreload(mid, 3);
        pool.prepareAsync();
        waitFor(() -> pool.isPreload(high) && pool.isPreload(mid), 3000);
        System.out.println("preloaded: high " + pool.isPreload(high) + ", mid " + pool.isPreload(mid) + ", low " + pool.isPreload(low));

        pool.playPreload(high);
        waitFor(() -> pool.isPlaying(), 3000);
        System.out.println("playing " + pool.getCurrentPosition() + "/" + pool.getDuration() + " size " + pool.getVideoWidth() + "x" + pool.getVideoHeight());
        pool.pause();
        Thread.sleep(100);
        // Read 100 ms after pause, and printed with isPlaying to show the paused state.
        long pausedAt = pool.getCurrentPosition();
        System.out.println("paused: playing " + pool.isPlaying() + " at " + pausedAt);
        pool.start();
        waitFor(() -> events.indexOf("completion") >= 0, 3000);

        // Removing high leaves a slot free, so after the second prepareAsync the wait is for low
        // to become preloaded.
        pool.removePreload(high);
        pool.prepareAsync();
        waitFor(() -> pool.isPreload(low), 3000);
        System.out.print(events);
        System.out.println("after removing high: low preloaded " + pool.isPreload(low));
        pool.release();
        server.stop(0);
    }
}
