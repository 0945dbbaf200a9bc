/*
 * Plays the host's side of a probe run against servers on this machine. It fills a 4096-byte
 * payload and finds two ports that were free and then released. It writes nine tasks as one JSON
 * array into tasks.json, points HTTPS at the report server and starts TransceiverManager. Then it
 * waits for reports, calls stop() and prints what arrived. The proxy settings must be in place
 * before start(), and the finally block removes them even when a step throws.
 */
package com.tencent.gcloud.transceivertool;

import com.tencent.gcloud.transceivertool.util.CosSigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import standin.transceiver.EchoServer;
import standin.transceiver.RangeServer;
import standin.transceiver.TransceiverServer;

/**
 * Does the game's part (init, start, stop) with a task list of probes to targets on this machine:
 * ping and traceroute to localhost, UDP and TCP to the echo stand-in and to closed ports, HTTP range
 * downloads from the range stand-in with the right and a wrong md5, and a task with a bad port.
 */
@RunWith(RobolectricTestRunner.class)
public class TransceiverProbeExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        byte[] file = new byte[4096];
        for (int i = 0; i < file.length; i++) {
            // The cast keeps the low 8 bits, so every run gets the same bytes; for example i = 9
            // gives 279, stored as 23.
            file[i] = (byte) (i * 31);
        }
        // Hashes bytes 0 to 1023, the 1024 bytes named by rangeStart 0 and rangeEnd 1023. Task 7
        // carries this md5, and task 8 carries 32 zeros, which do not match.
        String md5 = CosSigUtil.md5(Arrays.copyOfRange(file, 0, 1024));
        int closedTcp;
        // Port 0 lets the system choose a free port, and closing the socket at the end of the try
        // releases it for task 6 to probe.
        try (ServerSocket s = new ServerSocket(0)) {
            closedTcp = s.getLocalPort();
        }
        int closedUdp;
        try (DatagramSocket s = new DatagramSocket(0)) {
            closedUdp = s.getLocalPort();
        }
        File dir = new File("target/transceiver-probe-example");
        dir.mkdirs();
        new File(dir, "reports.jsonl").delete();
        File tasks = new File(dir, "tasks.json");
        try (TransceiverServer server = new TransceiverServer(dir, tasks, "none");
             EchoServer echo = new EchoServer();
             RangeServer range = new RangeServer(file)) {
            String url = "http://localhost:" + range.port() + "/file.bin";
            // Fields shared by tasks 7 and 8. headInfo is a JSON object held as a string, so its
            // quotes are escaped once for JSON and once for Java.
            String http = "\"type\":\"httpboce\",\"url\":\"" + url + "\",\"headInfo\":\"{\\\"X-Probe\\\":\\\"1\\\"}\",\"srcFileTotal\":\"4096\"";
            // Every task() string ends in a comma. The replaceAll binds only to task 9's string
            // and strips that last comma, so the array closes as valid JSON. Task 9's port 70000
            // is above 65535.
            Files.writeString(tasks.toPath(), "["
                    + task("ping", 1, "\"type\":\"ping\",\"host\":\"localhost\",\"count\":\"3\",\"size\":\"32\"")
                    + task("tracert", 2, "\"type\":\"tracert\",\"host\":\"localhost\",\"maxHops\":\"5\",\"count\":\"2\",\"size\":\"32\"")
                    + task("boce", 3, "\"type\":\"boce\",\"host\":\"localhost\",\"method\":\"UDP\",\"port\":\"" + echo.udpPort() + "\",\"count\":\"3\",\"content\":\"hello\"")
                    + task("boce", 4, "\"type\":\"boce\",\"host\":\"localhost\",\"method\":\"TCP\",\"port\":\"" + echo.tcpPort() + "\",\"count\":\"3\"")
                    + task("boce", 5, "\"type\":\"boce\",\"host\":\"localhost\",\"method\":\"UDP\",\"port\":\"" + closedUdp + "\",\"count\":\"2\"")
                    + task("boce", 6, "\"type\":\"boce\",\"host\":\"localhost\",\"method\":\"TCP\",\"port\":\"" + closedTcp + "\",\"count\":\"2\"")
                    + task("httpboce", 7, http + ",\"method\":\"get\",\"rangeStart\":\"0\",\"rangeEnd\":\"1023\",\"md5\":\"" + md5 + "\"")
                    + task("httpboce", 8, http + ",\"method\":\"post\",\"rangeStart\":\"0\",\"rangeEnd\":\"1023\",\"md5\":\"" + "0".repeat(32) + "\",\"extraInfo\":\"a=b\"")
                    + task("boce", 9, "\"type\":\"boce\",\"host\":\"localhost\",\"method\":\"TCP\",\"port\":\"70000\"").replaceAll(",$", "")
                    + "]");
            // Sends HTTPS connections to localhost at the report server's port, using that
            // server's client socket factory.
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(server.port()));
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());

            TransceiverManager manager = TransceiverManager.getInstance();
            manager.init("player-2", "app-1", RuntimeEnvironment.getApplication());
            System.out.println("[game] start() = " + manager.start());
            // Checks every 100 ms and stops after ten reports or after 600 rounds (60 s), without
            // failing if the count is never reached.
            for (int i = 0; i < 600 && server.reports().size() < 10; i++) {
                Thread.sleep(100);
            }
            System.out.println("[game] stop() = " + manager.stop());
            for (String report : server.reports()) {
                System.out.println("[report receiver] " + report);
            }
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /**
     * For example, task("ping", 1, "\"type\":\"ping\"") returns
     * {"name":"ping","taskID":1,"msg":{"type":"ping"}}, with the trailing comma included.
     */
    private static String task(String name, int id, String msg) {
        return String.format("{\"name\":\"%s\",\"taskID\":%d,\"msg\":{%s}},", name, id, msg);
    }
}
