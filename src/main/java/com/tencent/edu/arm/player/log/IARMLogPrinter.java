package com.tencent.edu.arm.player.log;

/**
 * Where ARMLog writes its lines besides the xlog file.
 */
public interface IARMLogPrinter {
    int d(String tag, String msg);

    int d(String tag, String msg, Throwable tr);

    int i(String tag, String msg);

    int i(String tag, String msg, Throwable tr);

    int w(String tag, String msg);

    int w(String tag, String msg, Throwable tr);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);
}
