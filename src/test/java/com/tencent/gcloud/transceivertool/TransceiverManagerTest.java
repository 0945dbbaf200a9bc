/*
 * Runs the TransceiverManager singleton end to end against a TransceiverServer built in setUp over
 * a temp directory. HTTPS is routed to that server through proxy properties and the server's
 * client socket factory. Each test writes a JSON task list, and run writes that list, starts the
 * manager and joins its worker thread. reports then parses the report lines the server received
 * and filters them by type. The tests cover the init-before-start rule, signals reaching the game
 * callback, log uploads, failures and retries, DNS and probes by ping, traceroute, UDP/TCP and
 * HTTP range. tearDown stops the manager and restores the JVM-wide proxy and SSL settings.
 */
package com.tencent.gcloud.transceivertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.gcloud.transceivertool.command.AutoTask.AutoDnsTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.FileUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.transceiver.EchoServer;
import standin.transceiver.RangeServer;
import standin.transceiver.TransceiverServer;

/** The transceiver run as the game runs it, against the server stand-in, from task lists written here. */
@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    /**
     * Static, so the release URLs captured before the first test can be written back into
     * ConfigConsts at the start of every later test.
     */
    private static String[] urls;
    protected TransceiverManager manager;
    protected TransceiverServer server;
    protected Context context;
    protected File dir;
    private File tasks;
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        if (urls == null) {
            urls = new String[] {ConfigConsts.RELEASE_CLOUDCONFIG_URL, ConfigConsts.RELEASE_LDNS_HOST_URL, ConfigConsts.RELEASE_V6IP_HOST_URL};
        }
        // the manager is a process-wide singleton: give each test a fresh one
        ConfigConsts.RELEASE_CLOUDCONFIG_URL = urls[0];
        ConfigConsts.RELEASE_LDNS_HOST_URL = urls[1];
        ConfigConsts.RELEASE_V6IP_HOST_URL = urls[2];
        // The singleton itself persists across tests, so its state is cleared field by field, the
        // first two through reflection.
        manager = TransceiverManager.getInstance();
        set("_context", null);
        set("mThread", null);
        manager.taskList.clear();
        manager.signalPipeCallback = null;
        // Zeroing the last query time makes each test's first start ask the server for tasks
        // regardless of what the previous test did.
        manager.lastQueryTaskCloudTime = 0;
        manager.randomUrl = null;
        manager.localDns4 = null;
        // Turns off any log mode a signal test left on.
        LogUtil.closeAllLogMode();

        context = RuntimeEnvironment.getApplication();
        dir = Files.createTempDirectory("transceiver").toFile();
        tasks = new File(dir, "tasks.json");
        // "[]" is served until a test writes its own list.
        Files.writeString(tasks.toPath(), "[]");
        // "key-1" is the code that log tasks must send as authCode; a task with any other code
        // fails with ERROR_AUTH_DECRYPT.
        server = new TransceiverServer(dir, tasks, "key-1");
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        // Saved so tearDown can restore it.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
    }

    @After
    public void tearDown() throws Exception {
        manager.stop();
        server.close();
        // Proxy properties and the default SSL factory are JVM-wide; left set, later tests would
        // go through a closed server.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    private void set(String name, Object value) throws Exception {
        Field f = TransceiverManager.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(manager, value);
    }

    /** Serves the task list, starts the manager and waits for its thread to end. */
    protected void run(String taskList) throws Exception {
        // init must already have been called, because start returns -1 before init and this
        // asserts 0. The join waits at most 30 s; if the thread is still running, the test goes on
        // with whatever was reported so far.
        Files.writeString(tasks.toPath(), taskList);
        assertEquals(0, manager.start());
        Field f = TransceiverManager.class.getDeclaredField("mThread");
        f.setAccessible(true);
        ((Thread) f.get(manager)).join(30000);
    }

    /** @return the data of each report of the type, in the order received */
    protected List<JSONObject> reports(String type) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // Each received line is a JSON object with "type" and "data"; the data objects of the
        // matching type come back in arrival order, or an empty list if none match.
        for (String line : server.reports()) {
            JSONObject report = new JSONObject(line);
            if (report.getString("type").equals(type)) {
                list.add(report.getJSONObject("data"));
            }
        }
        return list;
    }

    protected static String task(String name, int id, String msg) {
        // msg is the inner object's body without braces. Example:
        // task("signal",1,"\"type\":\"signal\"") gives
        // {"name":"signal","taskID":1,"msg":{"type":"signal"}}.
        return String.format("{\"name\":\"%s\",\"taskID\":%d,\"msg\":{%s}}", name, id, msg);
    }

    @Test
    public void startNeedsInitThenRunsTheServersTasksAndTheSignalReachesTheGame() throws Exception {
        // start before init fails with -1.
        assertEquals(-1, manager.start());
        manager.init("player-1", "app-1", context);
        List<String> got = new ArrayList<>();
        manager.registerCallback(json -> {
            got.add(json);
            return 7;
        });
        // The second callback returns 99, yet the signal report carries 7, so the first registered
        // callback is the one whose answer counts.
        manager.registerCallback(json -> 99);
        // The unknown task still counts: task_num is "2".
        run("[" + task("signal", 1, "\"type\":\"signal\",\"signal\":\"reload\"") + "," + task("unknown", 2, "\"type\":\"x\"") + "]");

        // The signal reaches the game as {"signalpipe":"reload"}.
        assertEquals(List.of("{\"signalpipe\":\"reload\"}"), got);
        JSONObject sdk = reports("sdk").get(0);
        assertEquals("0", sdk.getString("response_code"));
        assertEquals("2", sdk.getString("task_num"));
        JSONObject signal = reports("signal").get(0);
        assertEquals("7", signal.getString("signal_result"));
        assertEquals("127.0.0.1", signal.getString("client_addr"));
        assertEquals(0, manager.stop());
    }

    @Test
    public void logModeIsSwitchedOnAndOffBySignals() throws Exception {
        manager.init("player-1", "app-1", context);
        // The debug log file in the external files directory.
        File marker = new File(FileUtil.getExFileDir(context), ConfigConsts.DEBUG_LOG_FILE);
        long[] seen = new long[1];
        manager.registerCallback(json -> {
            seen[0] = marker.length();
            return 0;
        });
        // Signal names match in any case: "SDK_OPEN_LOG" turns logging on and "sdk_close_log"
        // turns it off. The middle signal lets the callback read the file length while logging is
        // on. After the close signal the file is gone.
        run("[" + task("signal", 1, "\"type\":\"signal\",\"signal\":\"SDK_OPEN_LOG\"") + ","
                + task("signal", 2, "\"type\":\"signal\",\"signal\":\"check\"") + ","
                + task("signal", 3, "\"type\":\"signal\",\"signal\":\"sdk_close_log\"") + "]");

        assertTrue("log lines were written to the debug file", seen[0] > 0);
        assertFalse(marker.exists());
        for (JSONObject signal : reports("signal")) {
            assertEquals(String.valueOf(ErrorCode.SUCCESS.getKey()), signal.getString("event_code"));
        }
    }

    @Test
    public void logTaskUploadsTheNewestFilesZipped() throws Exception {
        manager.init("player-1", "app-1", context);
        File logs = new File(FileUtil.getExFileDir(context), "logs");
        logs.mkdirs();
        for (int i = 1; i <= 3; i++) {
            File log = new File(logs, i + ".log");
            Files.writeString(log.toPath(), "line " + i);
            // Modification times of 1e6, 2e6 and 3e6 ms make 3.log the newest; with maxFileNum 2,
            // only 2.log and 3.log go into the zip.
            log.setLastModified(1000000L * i);
        }
        run("[" + task("log", 1, "\"type\":\"log\",\"logPath\":\"logs\",\"authCode\":\"key-1\",\"maxFileNum\":2,"
                + "\"url\":\"https://upload.transceiver.example/upload\",\"destName\":\"p1.zip\"") + "]");

        // The server stores the upload under uploads/<destName> inside dir.
        try (ZipFile zip = new ZipFile(new File(dir, "uploads/p1.zip"))) {
            assertEquals(2, zip.size());
            assertEquals("line 3", new String(zip.getInputStream(zip.getEntry("3.log")).readAllBytes()));
            assertTrue(zip.getEntry("2.log") != null);
        }
        JSONObject log = reports("log").get(0);
        assertEquals("0", log.getString("event_code"));
        assertEquals("12", log.getString("filesize"));
    }

    @Test
    public void failedTasksAreReportedAndUnansweredOnesRetriedUntilDiscarded() throws Exception {
        manager.init("player-1", "app-1", context);
        new File(FileUtil.getExFileDir(context), "l").mkdirs();
        Files.writeString(new File(FileUtil.getExFileDir(context), "l/a.log").toPath(), "a");
        // the app's private data as a device lays it out: it names the package, but holds no game log
        File prefs = new File(dir, "data/user/0/" + context.getPackageName() + "/shared_prefs");
        prefs.mkdirs();
        Files.writeString(new File(prefs, "game.xml").toPath(), "<map/>");
        String upload = "\"type\":\"log\",\"destName\":\"a.zip\",\"url\":\"https://upload.transceiver.example/upload\",";
        // Expected outcomes: task 1 has no type and gives ERROR_PARAM_TASK_INVALID, and task 2's
        // "../l" path gives ERROR_PRIVATE_FILE. Task 3's wrong authCode gives ERROR_AUTH_DECRYPT.
        // Task 4 uploads to port 1, gets no answer and is retried until ERROR_TASK_OVER_MAXIMUM.
        // Task 5 points into the app's private data and gives ERROR_PRIVATE_FILE.
        run("[" + task("signal", 1, "\"signal\":\"no type\"") + ","
                + task("log", 2, upload + "\"logPath\":\"../l\",\"authCode\":\"key-1\"") + ","
                + task("log", 3, upload + "\"logPath\":\"l\",\"authCode\":\"wrong\"") + ","
                + task("log", 4, "\"type\":\"log\",\"destName\":\"a.zip\",\"url\":\"https://localhost:1/u\",\"logPath\":\"l\",\"authCode\":\"key-1\"") + ","
                + task("log", 5, upload + "\"logPath\":\"" + prefs + "\",\"authCode\":\"key-1\"") + "]");

        assertEquals(String.valueOf(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey()), reports("signal").get(0).getString("event_code"));
        List<JSONObject> logs = reports("log");
        assertEquals(4, logs.size());
        assertEquals(String.valueOf(ErrorCode.ERROR_PRIVATE_FILE.getKey()), logs.get(0).getString("event_code"));
        assertEquals(String.valueOf(ErrorCode.ERROR_AUTH_DECRYPT.getKey()), logs.get(1).getString("event_code"));
        assertEquals(String.valueOf(ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey()), logs.get(2).getString("event_code"));
        assertEquals(String.valueOf(ErrorCode.ERROR_PRIVATE_FILE.getKey()), logs.get(3).getString("event_code"));
        // One entry sits ahead of the server's tasks, so index 4 is task 4, the upload to port 1.
        // It ran MAX_EXECUTE_COUNT + 1 times and was left in UPLOAD status.
        assertEquals(ConfigConsts.MAX_EXECUTE_COUNT + 1, manager.taskList.get(4).executeCount);
        assertEquals(TaskStatus.UPLOAD.getKey(), manager.taskList.get(4).status);

        // all done: a start within the query interval asks the server nothing
        run("[]");
        // The server's cloudconfig.log still has a single line, so the second start sent no query.
        assertEquals(1, Files.readAllLines(new File(dir, "cloudconfig.log").toPath()).size());
    }

    @Test
    public void unreadableTaskListFailsTheQuery() throws Exception {
        manager.init("player-1", "app-1", context);
        run("not json");
        JSONObject sdk = reports("sdk").get(0);
        // An unparseable list yields an sdk report with ERROR_DATA_INIT_PARSE and leaves the first
        // task entry in UPLOAD status.
        assertEquals(String.valueOf(ErrorCode.ERROR_DATA_INIT_PARSE.getKey()), sdk.getString("event_code"));
        assertEquals(TaskStatus.UPLOAD.getKey(), manager.taskList.get(0).status);
    }

    @Test
    public void dnsTaskKeepsTheResolverTheProbeServerNames() throws Exception {
        manager.init("player-1", "app-1", context);
        // The DNS task resolves this probe name and stores the resolver's address in localDns4.
        // That address must contain only hex digits, dots and colons, which fits IPv4 or IPv6.
        manager.randomUrl = "probe-1.dnsprobe.example";
        AutoDnsTask dns = new AutoDnsTask("dns", 1, "dns", new HashMap<>());
        dns.executeTask();
        assertEquals(TaskStatus.DONE.getKey(), dns.status);
        assertTrue(manager.localDns4.matches("[0-9a-f.:]+"));
    }

    /** Runs probe tasks (the local DNS counted as already probed) and returns their IPv4 reports by task id. */
    private HashMap<String, JSONObject> probe(String... taskList) throws Exception {
        manager.init("player-1", "app-1", context);
        manager.localDns4 = "127.0.0.53";
        run("[" + String.join(",", taskList) + "]");
        HashMap<String, JSONObject> byId = new HashMap<>();
        for (String type : new String[] {"ping", "tracert", "boce", "httpboce"}) {
            for (JSONObject report : reports(type)) {
                // IPv6 reports (client_iptype "6") are dropped so each task ID maps to one IPv4
                // report; a later IPv4 report with the same ID would overwrite the earlier one.
                if (!report.optString("client_iptype").equals("6")) {
                    byId.put(report.getString("taskid"), report);
                }
            }
        }
        return byId;
    }

    @Test
    public void pingAndTracerouteToLoopbackThroughTheHostsPing() throws Exception {
        HashMap<String, JSONObject> r = probe(
                task("ping", 1, "\"type\":\"ping\",\"host\":\"localhost\",\"count\":\"2\",\"size\":\"16\""),
                task("tracert", 2, "\"type\":\"tracert\",\"host\":\"localhost\",\"maxHops\":\"99\",\"method\":\"0\",\"count\":\"1\""));
        JSONObject ping = r.get("1");
        assertEquals("127.0.0.1", ping.getString("server_addr"));
        // Counts come back as floats: two sent, two received, and "0.0" loss.
        assertEquals("2.0", ping.getString("send_pkg"));
        assertEquals("2.0", ping.getString("rece_pkg"));
        assertEquals("0.0", ping.getString("pkg_loss_rate"));
        assertTrue(Float.parseFloat(ping.getString("avg_rtt")) >= 0);
        assertEquals("127.0.0.53", ping.getString("local_dns"));
        JSONObject trace = r.get("2");
        assertTrue(trace.getString("trace_info"), trace.getString("trace_info").matches("1 127\\.0\\.0\\.1 [0-9.]+;"));
        assertEquals("30", trace.getString("maxHops"));
        assertEquals("1", trace.getString("method"));
    }

    @Test
    public void udpAndTcpProbesCountTheEchoesAndSeeClosedPorts() throws Exception {
        int closed;
        // Binding port 0 and closing the socket yields a port number that is most likely unused,
        // for probes that must hit a closed port.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try (EchoServer echo = new EchoServer()) {
            String boce = "\"type\":\"boce\",\"host\":\"localhost\",\"count\":\"2\",";
            HashMap<String, JSONObject> r = probe(
                    task("boce", 1, boce + "\"method\":\"UDP\",\"port\":" + echo.udpPort()),
                    task("boce", 2, boce + "\"method\":\"tcp\",\"port\":" + echo.tcpPort()),
                    task("boce", 3, boce + "\"method\":\"UDP\",\"port\":" + closed),
                    task("boce", 4, boce + "\"method\":\"TCP\",\"port\":" + closed));
            // Both echo ports answer twice. The closed UDP port gets 2 sent and 0 received, and
            // the closed TCP port reports connect_time "-1"; "UDP", "tcp" and "TCP" are all
            // accepted.
            assertEquals("2", r.get("1").getString("rece_pkg"));
            assertEquals("2", r.get("2").getString("rece_pkg"));
            assertEquals("2", r.get("3").getString("send_pkg"));
            assertEquals("0", r.get("3").getString("rece_pkg"));
            // unanswered packets were still sent: their send times count
            assertTrue(Float.parseFloat(r.get("3").getString("send_pkg_total_time")) > 0);
            assertEquals("-1", r.get("4").getString("connect_time"));
        }
    }

    @Test
    public void httpRangeProbeDigestsTheBytesItGot() throws Exception {
        byte[] file = new byte[4096];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        // copyOfRange excludes its end, so bytes 100 to 1123 are digested: 1024 bytes, matching
        // rangeStart 100 and rangeEnd 1123.
        String md5 = CosSigUtil.md5(Arrays.copyOfRange(file, 100, 1124));
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try (RangeServer server = new RangeServer(file)) {
            String http = "\"type\":\"httpboce\",\"url\":\"http://localhost:" + server.port()
                    + "/f\",\"headInfo\":\"{}\",\"rangeStart\":100,\"rangeEnd\":1123,";
            // The same tasks aimed at the closed port.
            String down = http.replace(":" + server.port() + "/", ":" + closed + "/");
            HashMap<String, JSONObject> r = probe(
                    task("httpboce", 1, http + "\"method\":\"get\",\"md5\":\"" + md5 + "\""),
                    task("httpboce", 2, http + "\"method\":\"post\",\"md5\":\"" + "f".repeat(32) + "\""),
                    task("httpboce", 3, down + "\"method\":\"get\",\"md5\":\"" + md5 + "\""),
                    task("httpboce", 4, down + "\"method\":\"post\",\"md5\":\"" + md5 + "\""));
            assertEquals("206", r.get("1").getString("dst_httpcode"));
            assertEquals(md5, r.get("1").getString("dst_md5"));
            // Carries the range answer's total: bytes 100-1123 of 4096.
            assertEquals("bytes 100-1123/4096", r.get("1").getString("dst_filetotal"));
            assertEquals(md5, r.get("2").getString("dst_md5"));
            assertEquals("127.0.0.1", r.get("2").getString("server_addr"));
            // a request that gets no answer fails the probe
            assertEquals(String.valueOf(ErrorCode.ERROR_HTTP_RESP_NULL.getKey()), r.get("3").getString("event_code"));
            assertEquals(String.valueOf(ErrorCode.ERROR_HTTP_RESP_NULL.getKey()), r.get("4").getString("event_code"));
        }
    }

    @Test
    public void probesWithBadParametersFail() throws Exception {
        String http = "\"type\":\"httpboce\",\"method\":\"get\",\"headInfo\":\"{}\",";
        String md5 = "\"md5\":\"" + "0".repeat(32) + "\",";
        // There are six invalid tasks: ping without a host, UDP port 70000, boce method "HTTP", an
        // ftp URL, rangeStart 9 above rangeEnd 1, and a 3-character md5. Each one must yield an
        // IPv4 report with ERROR_PARAM_TASK_INVALID.
        HashMap<String, JSONObject> r = probe(
                task("ping", 1, "\"type\":\"ping\",\"count\":\"2\""),
                task("boce", 2, "\"type\":\"boce\",\"host\":\"localhost\",\"method\":\"UDP\",\"port\":\"70000\""),
                task("boce", 3, "\"type\":\"boce\",\"host\":\"localhost\",\"method\":\"HTTP\",\"port\":\"80\""),
                task("httpboce", 4, http + md5 + "\"url\":\"ftp://localhost/f\",\"rangeStart\":0,\"rangeEnd\":1"),
                task("httpboce", 5, http + md5 + "\"url\":\"http://localhost/f\",\"rangeStart\":9,\"rangeEnd\":1"),
                task("httpboce", 6, http + "\"md5\":\"abc\",\"url\":\"http://localhost/f\",\"rangeStart\":0,\"rangeEnd\":1"));
        assertEquals(6, r.size());
        for (JSONObject report : r.values()) {
            assertEquals(String.valueOf(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey()), report.getString("event_code"));
        }
    }
}
