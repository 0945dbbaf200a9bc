/*
 * Sets up the xlog file appender and finds a given day's log file. getLogFilePath builds paths
 * from the directory stored by init, so before init runs those paths begin with null.
 */
package com.tencent.edu.arm.player.log;

import android.content.Context;

import com.tencent.edu.arm.player.ARMLibLoaderMgr;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ARMXLog {
    private static final String TAG = "ARMXLog";
    private static final String LOG_PREFIX = "ARMXLog";
    private static String XLOG_PATH;

    public static String getLogFilePath(Date date) {
        // Names follow ARMXLog_<yyyyMMdd>.xlog under XLOG_PATH; null is returned when that day's
        // file does not exist.
        String dateString = new SimpleDateFormat("yyyyMMdd").format(date);
        String logPath = String.format("%s/%s_%s.xlog", XLOG_PATH, LOG_PREFIX, dateString);
        File logFile = new File(logPath);
        boolean exist = logFile.exists();
        ARMLog.i(TAG, "date:%s, logPath:%s, exist:%s", dateString, logPath, exist);
        return exist ? logPath : null;
    }

    public static void init(Context context, String xlogPathPrefix) {
        ARMLibLoaderMgr.loadLibrariesOnce(null);
        XLOG_PATH = xlogPathPrefix;

        String cachePath = context.getFilesDir() + "/xlog";

        // The appender is opened and Xlog installed as the backend only when the native libraries
        // load; otherwise just an error is logged.
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            Xlog.setConsoleLogOpen(false);
            Xlog.appenderOpen(0, 0, cachePath, xlogPathPrefix, LOG_PREFIX, 0, "");
            Log.setLogImp(new Xlog());
            ARMLog.i(TAG, "xlogPath:%s, cachePath:%s", xlogPathPrefix, cachePath);
        } else {
            ARMLog.e(TAG, "load so failed");
        }
    }
}
