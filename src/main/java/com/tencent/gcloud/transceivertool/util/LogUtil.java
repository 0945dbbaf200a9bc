package com.tencent.gcloud.transceivertool.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The transceiver's log. Lines below the level are dropped (info and up by default); while the
 * debug marker file is found every level is kept and also written to that file.
 */
public class LogUtil {
    private static final int DEFAULT_LEVEL = Log.INFO;
    private static int level = DEFAULT_LEVEL;
    private static File debugLogFile = null;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    /** @return true if the debug marker file exists; it then receives the log lines */
    public static boolean checkDebugLogFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        debugLogFile = file;
        return true;
    }

    public static void closeAllLogMode() {
        level = DEFAULT_LEVEL;
        debugLogFile = null;
    }

    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    private static synchronized void println(int priority, String tag, String msg) {
        if (priority < level) {
            return;
        }
        Log.println(priority, tag, msg);
        if (debugLogFile != null) {
            try (FileWriter writer = new FileWriter(debugLogFile, true)) {
                writer.write(System.currentTimeMillis() + " " + tag + " " + msg + "\n");
            } catch (IOException e) {
                Log.e(tag, "[LogUtil] write debug log failed: " + e);
            }
        }
    }
}
