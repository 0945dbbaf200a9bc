/*
 * Writes three game logs and a task file, starts a local transceiver server that serves those
 * tasks, and sends all HTTPS through it using proxy properties and its client socket factory. The
 * manager is then used in the order init, registerCallback, start, and stop. The code waits until
 * five reports have arrived and then lists the entries of the uploaded zip. The task file is then
 * rewritten with one task that has no "type", the last query time is moved back, and a second
 * start runs until seven reports in total have arrived. The proxy properties are cleared in
 * finally.
 */
package com.tencent.gcloud.transceivertool;

import android.content.Context;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import standin.transceiver.TransceiverServer;

/**
 * Does the game's part for the transceiver: init with a context, registerCallback, start, and later
 * stop, against the local server stand-in (reached through the HTTPS proxy setting). The task list
 * is read from a task file; a second run gets a task without "type".
 */
@RunWith(RobolectricTestRunner.class)
public class TransceiverExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // The directory is "logs" under FileUtil.getExFileDir, which matches the relative logPath
        // in the log task.
        File logs = new File(FileUtil.getExFileDir(context), "logs");
        logs.mkdirs();
        for (int i = 1; i <= 3; i++) {
            File log = new File(logs, "game-" + i + ".log");
            Files.write(log.toPath(), ("log file " + i + " of the game\n").getBytes());
            // The modification times put game-1 two minutes back, game-2 one minute back and
            // game-3 at now, so the three files differ in age for the upload task's maxFileNum of
            // 2.
            log.setLastModified(System.currentTimeMillis() - (3 - i) * 60000L);
        }
        File dir = new File("target/transceiver-example");
        dir.mkdirs();
        // Removes any reports.jsonl left in this directory by an earlier run.
        new File(dir, "reports.jsonl").delete();
        File tasks = new File(dir, "tasks.json");
        // Four tasks run in order: open the log, reload config, upload "logs" as player-1-logs.zip
        // with authCode "upload-key", the same key the server is given below, and close the log.
        Files.writeString(tasks.toPath(), "[{\"name\":\"signal\",\"taskID\":1,\"msg\":{\"type\":\"signal\",\"signal\":\"sdk_open_log\"}},"
                + "{\"name\":\"signal\",\"taskID\":2,\"msg\":{\"type\":\"signal\",\"signal\":\"reload_config\"}},"
                + "{\"name\":\"log\",\"taskID\":3,\"msg\":{\"type\":\"log\",\"logPath\":\"logs\",\"authCode\":\"upload-key\","
                + "\"url\":\"https://upload.transceiver.example/upload\",\"destName\":\"player-1-logs.zip\",\"maxFileNum\":\"2\"}},"
                + "{\"name\":\"signal\",\"taskID\":4,\"msg\":{\"type\":\"signal\",\"signal\":\"sdk_close_log\"}}]");

        try (TransceiverServer server = new TransceiverServer(dir, tasks, "upload-key")) {
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(server.port()));
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());

            TransceiverManager manager = TransceiverManager.getInstance();
            manager.init("player-1", "app-1", context);
            // The callback prints whether the debug log file exists and its size when each signal
            // arrives, and gives back 7 to the manager.
            manager.registerCallback(json -> {
                File debugLog = new File(FileUtil.getExFileDir(context), ConfigConsts.DEBUG_LOG_FILE);
                System.out.println("[game] signal pipe callback got " + json + "; debug log file exists: "
                        + debugLog.exists() + ", " + debugLog.length() + " bytes");
                return 7;
            });
            System.out.println("[game] start() = " + manager.start());
            // Waits for five reports in total since the server started; the wait ends after about
            // ten seconds even if fewer have come.
            waitForReports(server, 5);
            System.out.println("[game] stop() = " + manager.stop());
            File zip = new File(dir, "uploads/player-1-logs.zip");
            try (ZipFile zf = new ZipFile(zip)) {
                zf.stream().forEach(e -> System.out.println("[upload receiver] " + zip + " holds " + e.getName()));
            }

            Files.writeString(tasks.toPath(), "[{\"name\":\"signal\",\"taskID\":5,\"msg\":{\"signal\":\"reload_config\"}}]");
            // Subtracting the interval makes the time since the last query look at least
            // MIN_QUERY_TASKCLOUD_INTERVAL, so the second start queries tasks again instead of
            // waiting.
            manager.lastQueryTaskCloudTime -= ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL; // the game starts it again later
            System.out.println("[game] start() = " + manager.start());
            // The count is cumulative: five reports from the first run plus two more.
            waitForReports(server, 7);
            manager.stop();
            // Checked after the first run's sdk_close_log task.
            System.out.println("[game] debug log file exists after sdk_close_log: "
                    + new File(FileUtil.getExFileDir(context), ConfigConsts.DEBUG_LOG_FILE).exists());
            for (String report : server.reports()) {
                System.out.println("[report receiver] " + report);
            }
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /**
     * Polls every 100 ms, up to 100 times, about ten seconds in all. It returns quietly on
     * timeout, so a short count only shows in the printed reports.
     */
    private static void waitForReports(TransceiverServer server, int count) throws Exception {
        for (int i = 0; i < 100 && server.reports().size() < count; i++) {
            Thread.sleep(100);
        }
    }
}
