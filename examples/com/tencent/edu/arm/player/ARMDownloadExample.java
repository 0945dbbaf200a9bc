/*
 * Builds a temporary media tree, serves it over loopback with VodServer plus a /slow context, and
 * runs seven downloads through the ARMDownload singleton with one listener appending every event
 * to a shared buffer. Each end, error or finish event increments done, and the test waits for
 * seven before printing the events and the files under the database directory. The progress
 * callback stops the /slow download from inside itself once enough bytes have arrived. The
 * vod_server system property is set to the server's base URL before the downloads that are given
 * only vod ids.
 */
package com.tencent.edu.arm.player;

import static com.tencent.edu.arm.player.AsyncArmPlayerExample.waitFor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import armnative.VodServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Does a library caller's part: serves media on loopback (with the VOD service stand-in), downloads
 * two files, a missing URL and a slow one stopped mid-way by URLs, then an HLS playlist of three
 * segments, an MP4 and an unknown one by vod id, printing the events and the files written.
 */
@RunWith(RobolectricTestRunner.class)
public class ARMDownloadExample {
    @Test
    public void download() throws Exception {
        Path root = Files.createTempDirectory("vod");
        Path media = Paths.get("src/test/resources/media");
        Files.copy(media.resolve("clip1s.mp4"), root.resolve("a.mp4"));
        Files.copy(media.resolve("colors2s.mp4"), root.resolve("lesson.mp4"));
        Files.createDirectory(root.resolve("lesson"));
        // Three segments with EXTINF 1.0, 2.0 and 1.0 and an end marker; the loop below copies a
        // media file for each of seg0, seg1 and seg2.
        Files.writeString(root.resolve("lesson/index.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                + "#EXTINF:1.0,\nseg0.mp4\n#EXTINF:2.0,\nseg1.mp4\n#EXTINF:1.0,\nseg2.mp4\n#EXT-X-ENDLIST\n");
        for (String[] seg : new String[][] {{"seg0", "clip1s"}, {"seg1", "clip2s"}, {"seg2", "clip1s"}}) {
            Files.copy(media.resolve(seg[1] + ".mp4"), root.resolve("lesson/" + seg[0] + ".mp4"));
        }
        // Port 0 lets VodServer pick a free port; base reads it back below.
        HttpServer server = VodServer.start(root.toFile(), 0);
        server.createContext("/slow", exchange -> {
            // Announces 1 MiB (1 << 20 = 1048576 bytes) and sends it as 64 chunks of 16384 bytes,
            // one every 20 ms, so the full body takes about 1.3 s; if the client stops early, a
            // write throws and the catch prints which exception ended it.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 64; i++) {
                    out.write(new byte[16384]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                System.out.println("server: /slow ended early (" + e.getClass().getSimpleName() + ")");
            }
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before downloadHls and downloadMp4, which receive only vod ids rather than URLs.
        System.setProperty("vod_server", base);

        File db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        StringBuilder events = new StringBuilder();
        // One-element arrays so the anonymous listener can change them: done counts terminal
        // events, and slow holds the /slow download's tid, -1 until downloadUrls returns it.
        int[] done = {0};
        int[] slow = {-1};
        ARMDownload download = ARMDownload.getInstance();
        // The database path and listener are set before the first download so every event reaches
        // the listener.
        download.setDbPath(db.getPath());
        download.setListener(new ARMDownload.OnDownloadListener() {
            void print(String what, ARMDownloadMedia m) {
                events.append("tid ").append(m.tid).append(' ').append(what).append(' ').append(m.url)
                        .append(' ').append(m.downloadSize).append('/').append(m.size)
                        .append(m.playPath == null ? "" : " -> " + m.playPath).append('\n');
            }

            @Override
            public void downloadBegin(ARMDownload d, ARMDownloadMedia m) {
                print("begin", m);
            }

            @Override
            public void downloadEnd(ARMDownload d, ARMDownloadMedia m) {
                print("end", m);
                done[0]++;
            }

            @Override
            public void downloadError(ARMDownload d, ARMDownloadMedia m, int code, String msg) {
                print("error " + code + " (" + msg + ")", m);
                done[0]++;
            }

            @Override
            public void downloadFinish(ARMDownload d, ARMDownloadMedia m) {
                print("finish", m);
                done[0]++;
            }

            @Override
            public void downloadProgress(ARMDownload d, ARMDownloadMedia m) {
                // Stops the slow download from its own progress callback once 131072 bytes (2 x
                // 65536) have arrived.
                if (m.tid == slow[0] && m.downloadSize >= 65536 * 2) {
                    d.stop(m.tid);
                }
                // For the slow download, progress is printed only up to 196608 bytes (3 x 65536),
                // so the lines after the stop request stay bounded; other downloads print every
                // progress event.
                if (m.tid != slow[0] || m.downloadSize <= 65536 * 3) {
                    print("progress", m);
                }
            }
        });
        download.downloadUrls(new String[] {base + "/media/a.mp4"}, new double[] {1});
        download.downloadUrls(new String[] {base + "/media/lesson.mp4"}, null);
        download.downloadUrls(new String[] {base + "/media/missing.mp4"}, null);
        // The returned tid is what the listener compares against; events that arrive before this
        // assignment see -1 and are treated like any other download.
        slow[0] = download.downloadUrls(new String[] {base + "/slow"}, null);
        download.downloadHls("lesson", "token-1", 1);
        download.downloadMp4("lesson");
        download.downloadMp4("unknown");
        // Seven downloads were started, each expected to end in one terminal event; waitFor
        // returns silently after 10 s, so a missing event only shows as a shorter log.
        waitFor(() -> done[0] == 7, 10000);
        System.out.print(events);
        try (var files = Files.walk(db.toPath())) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println(f + " " + f.toFile().length()));
        }
        // The playlist written under directory 5 of the database path is printed; if that file
        // does not exist, readString throws.
        System.out.print(Files.readString(db.toPath().resolve("5/index.m3u8")));
        server.stop(0);
    }
}
