/*
 * Exercises the ARMDownload singleton against a local VodServer that serves a temporary folder,
 * with downloads saved under another temporary folder. Each listener callback is turned into a
 * string "tid event downloaded/size [playPath]", so a test can check the exact sequence for one
 * task. Tests wait until a task reaches finish, error or end, then check events and files on disk.
 */
package com.tencent.edu.arm.player;

import static com.tencent.edu.arm.player.AsyncArmPlayerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import armnative.VodServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ARMDownloadTest {
    private final Path media = Paths.get(AsyncArmPlayerTest.MEDIA);
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Path root;
    private Path db;
    private HttpServer server;
    private String base;
    private ARMDownload download;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("vod");
        db = Files.createTempDirectory("db");
        server = VodServer.start(root.toFile(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The HLS test passes only the vod id "v1", which the server serves from root/v1 at this
        // base.
        System.setProperty("vod_server", base);
        // The same instance serves every test, so db path and listener are set again in each
        // setUp.
        download = ARMDownload.getInstance();
        download.setDbPath(db.toString());
        download.setListener(new ARMDownload.OnDownloadListener() {
            void add(String what, ARMDownloadMedia m) {
                // For example "3 progress 1534/1534 " with no path, or "3 finish 1534/1534
                // <db>/3/a.mp4".
                events.add(m.tid + " " + what + " " + m.downloadSize + "/" + m.size + (m.playPath == null ? "" : " " + m.playPath));
            }

            public void downloadBegin(ARMDownload d, ARMDownloadMedia m) {
                add("begin", m);
            }

            public void downloadEnd(ARMDownload d, ARMDownloadMedia m) {
                add("end", m);
            }

            public void downloadError(ARMDownload d, ARMDownloadMedia m, int code, String msg) {
                add("error " + code, m);
            }

            public void downloadFinish(ARMDownload d, ARMDownloadMedia m) {
                add("finish", m);
            }

            public void downloadProgress(ARMDownload d, ARMDownloadMedia m) {
                add("progress", m);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private boolean ended(int tid) {
        // Any of the three terminal events ends a task.
        return events.stream().anyMatch(e -> e.matches(tid + " (finish|error|end).*"));
    }

    @Test
    public void downloadsUrlsAndReportsMissingOne() throws Exception {
        Files.copy(media.resolve("clip1s.mp4"), root.resolve("a.mp4"));
        // /media/a.mp4 is served from root/a.mp4.
        int a = download.downloadUrls(new String[] {base + "/media/a.mp4"}, null);
        int missing = download.downloadUrls(new String[] {base + "/media/missing.mp4"}, null);
        waitFor(() -> ended(a) && ended(missing));
        Path file = db.resolve(a + "/a.mp4");
        // One progress event with the full size, then finish carrying the saved file path
        // <db>/<tid>/a.mp4.
        assertEquals(List.of(a + " begin 0/1534", a + " progress 1534/1534", a + " finish 1534/1534 " + file),
                events.stream().filter(e -> e.startsWith(a + " ")).toList());
        assertArrayEquals(Files.readAllBytes(media.resolve("clip1s.mp4")), Files.readAllBytes(file));
        // A 404 yields a lone error event with 0/0 and no begin.
        assertEquals(List.of(missing + " error 404 0/0"), events.stream().filter(e -> e.startsWith(missing + " ")).toList());
    }

    @Test
    public void downloadsHlsSegmentsByVodId() throws Exception {
        Files.createDirectory(root.resolve("v1"));
        Files.writeString(root.resolve("v1/index.m3u8"), "#EXTM3U\n#EXTINF:1.0,\ns0.mp4\n#EXTINF:2.0,\ns1.mp4\n#EXTINF:1.0,\ns2.mp4\n#EXT-X-ENDLIST\n");
        for (String[] s : new String[][] {{"s0", "clip1s"}, {"s1", "clip2s"}, {"s2", "clip1s"}}) {
            Files.copy(media.resolve(s[1] + ".mp4"), root.resolve("v1/" + s[0] + ".mp4"));
        }
        int tid = download.downloadHls("v1", "token", 1);
        waitFor(() -> ended(tid));
        Path playlist = db.resolve(tid + "/index.m3u8");
        // 4679 = 1534 + 1611 + 1534, the sizes of the three copied segments.
        assertEquals(tid + " finish 4679/4679 " + playlist, events.get(events.size() - 1));
        // The saved playlist names each segment by index and file name, and adds a target duration
        // of 2, the longest segment.
        assertEquals(List.of("#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXTINF:1.0,", "0_s0.mp4", "#EXTINF:2.0,", "1_s1.mp4",
                "#EXTINF:1.0,", "2_s2.mp4", "#EXT-X-ENDLIST"), Files.readAllLines(playlist));
        assertArrayEquals(Files.readAllBytes(media.resolve("clip2s.mp4")), Files.readAllBytes(db.resolve(tid + "/1_s1.mp4")));
    }

    @Test
    public void stopEndsDownloadMidWay() throws Exception {
        server.createContext("/slow", exchange -> {
            // Declares 1 MiB and sends 64 × 16384 = 1 MiB in steps 20 ms apart, taking over 1.28 s
            // and leaving time to stop.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 64; i++) {
                    out.write(new byte[16384]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        int tid = download.downloadUrls(new String[] {base + "/slow"}, null);
        // Stop is called only once 65536 bytes are reported, so the download is really under way.
        waitFor(() -> events.contains(tid + " progress 65536/1048576"));
        download.stop(tid);
        waitFor(() -> ended(tid));
        String end = events.get(events.size() - 1);
        // A stopped task ends with end rather than finish, and with a partial count.
        assertTrue(end, end.matches(tid + " end \\d+/1048576"));
        assertTrue(end, Files.size(db.resolve(tid + "/slow")) < 1 << 20);
    }
}
