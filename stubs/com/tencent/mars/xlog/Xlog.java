/*
 * Stand-in for Mars xlog's appender (libmarsxlog): appends each line, as plain text, to the day's
 * file "<logDir>/<prefix>_yyyyMMdd.xlog". Lines are written at once, so a flush has nothing left
 * to do. The cache directory, cache days and public key (encryption) are not used.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Xlog implements Log.LogImp {
    private static final String[] LEVELS = {"V", "D", "I", "W", "E"};
    private static int sLevel;
    private static String sLogDir;
    private static String sPrefix;
    private static boolean sConsoleLogOpen;

    public static void setConsoleLogOpen(boolean open) {
        sConsoleLogOpen = open;
    }

    public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String prefix, int cacheDays, String pubKey) {
        sLevel = level;
        sLogDir = logDir;
        sPrefix = prefix;
        new File(logDir).mkdirs();
    }

    @Override
    public void log(int level, String tag, String msg) {
        if (level < sLevel || sLogDir == null) {
            return;
        }
        Date now = new Date();
        String line = String.format("[%s][%s][%s][%s] %s%n", LEVELS[level],
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now), Thread.currentThread().getName(), tag, msg);
        if (sConsoleLogOpen) {
            System.out.print(line);
        }
        String name = String.format("%s/%s_%s.xlog", sLogDir, sPrefix, new SimpleDateFormat("yyyyMMdd").format(now));
        synchronized (Xlog.class) {
            try (Writer writer = new FileWriter(name, true)) {
                writer.write(line);
            } catch (IOException e) {
                System.err.println("xlog: " + e);
            }
        }
    }

    @Override
    public void appenderFlush(boolean isSync) {
    }
}
