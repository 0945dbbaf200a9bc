/*
 * Stand-in for Mars xlog's Log facade (with the one-letter method names the code calls): hands
 * each line to the installed writer, and drops it while none is installed.
 */
package com.tencent.mars.xlog;

public class Log {
    static final int LEVEL_DEBUG = 1;
    static final int LEVEL_INFO = 2;
    static final int LEVEL_WARNING = 3;
    static final int LEVEL_ERROR = 4;

    private static volatile LogImp sLogImp;

    public interface LogImp {
        void log(int level, String tag, String msg);

        void appenderFlush(boolean isSync);
    }

    public static void setLogImp(LogImp imp) {
        sLogImp = imp;
    }

    private static void log(int level, String tag, String msg) {
        LogImp imp = sLogImp;
        if (imp != null) {
            imp.log(level, tag, msg);
        }
    }

    /** debug */
    public static void d(String tag, String msg) {
        log(LEVEL_DEBUG, tag, msg);
    }

    /** info */
    public static void c(String tag, String msg) {
        log(LEVEL_INFO, tag, msg);
    }

    /** warning */
    public static void b(String tag, String msg) {
        log(LEVEL_WARNING, tag, msg);
    }

    /** error */
    public static void a(String tag, String msg) {
        log(LEVEL_ERROR, tag, msg);
    }

    /** flush */
    public static void a(boolean isSync) {
        LogImp imp = sLogImp;
        if (imp != null) {
            imp.appenderFlush(isSync);
        }
    }
}
