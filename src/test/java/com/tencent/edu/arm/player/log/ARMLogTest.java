/*
 * Initialises ARMXLog on a directory under the app's files dir, logs a formatted warning and an
 * error with an exception through ARMLog, and checks both outputs. Logcat must hold the formatted
 * line at once. The day's .xlog file appears later and is polled until it holds the level tag, the
 * tag and message, and the exception's stack trace. It also checks the file's name pattern and
 * that a day with no log has no path.
 */
package com.tencent.edu.arm.player.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ARMLogTest {
    @Test
    public void linesReachLogcatAndTheDaysFile() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "armlog");
        ARMXLog.init(RuntimeEnvironment.getApplication(), dir.getPath());
        ARMLog.w("LogTest", "played %s of %d", "clip", 3);
        ARMLog.e("LogTest", "open failed", new IOException("disk full"));

        // Logcat is checked with no wait, so the %s and %d formatting happens before the call
        // returns.
        assertEquals("played clip of 3", ShadowLog.getLogsForTag("LogTest").get(0).msg);
        String path = null;
        // Waits up to 100 × 20 ms = 2 s for the day's file to exist.
        for (int i = 0; i < 100 && path == null; i++) {
            Thread.sleep(20);
            path = ARMXLog.getLogFilePath(new Date());
        }
        String text = "";
        // Rereads the file until the error line with its exception text is written, again for up
        // to 2 s.
        for (int i = 0; i < 100 && !text.contains("disk full"); i++) {
            Thread.sleep(20);
            text = new String(Files.readAllBytes(new File(path).toPath()));
        }
        assertTrue(text, text.contains("[W]") && text.contains("[LogTest] played clip of 3"));
        // The exception is written on the line after the message, as its class and text, followed
        // by tab-indented stack frames.
        assertTrue(text, text.contains("[LogTest] open failed\njava.io.IOException: disk full\n\tat "));
        assertEquals(dir + "/ARMXLog_" + new java.text.SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xlog", path);
        // No file was written for the epoch date, so no path is returned.
        assertNull(ARMXLog.getLogFilePath(new Date(0)));
    }
}
