/*
 * Routes each log call to two sinks: first the ARMXLogImpl printer created when the class loads,
 * which queues the entry for xlog, then either a printer installed through setLogPrinter or, when
 * none is set, android.util.Log, whose result is returned. The varargs overloads format the
 * message once, so both sinks receive the same text.
 */
package com.tencent.edu.arm.player.log;

import android.annotation.SuppressLint;
import android.util.Log;

public class ARMLog {
    /**
     * Optional replacement for the second sink; while null, android.util.Log is used.
     */
    private static IARMLogPrinter sLogPrinter;
    public static boolean DEBUG;
    /**
     * Built when the class initializes; its constructor starts a background HandlerThread, so the
     * first use of ARMLog also starts that thread.
     */
    private static IARMLogPrinter sXLogFilePrinter = new ARMXLogImpl();

    @SuppressLint("DefaultLocale")
    private static String buildMessage(String msg) {
        return msg;
    }

    /**
     * A bad pattern or mismatched arguments does not throw: the exception's message, or "null" if
     * it has none, is logged in place of the intended text.
     */
    private static String format(String msg, Object[] formatArgs) {
        try {
            return String.format(msg, formatArgs);
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    public static int d(String tag, String msg) {
        sXLogFilePrinter.d(tag, msg);
        return sLogPrinter != null ? sLogPrinter.d(tag, buildMessage(msg)) : Log.d(tag, buildMessage(msg));
    }

    public static int d(String tag, String msg, Throwable tr) {
        sXLogFilePrinter.d(tag, msg, tr);
        return sLogPrinter != null ? sLogPrinter.d(tag, buildMessage(msg), tr) : Log.d(tag, buildMessage(msg), tr);
    }

    /**
     * Chosen only when extra arguments follow the message; a call with just tag and msg binds to
     * the two-argument overload, so a literal "%" there is logged as is, and a Throwable third
     * argument picks the Throwable overload.
     */
    public static int d(String tag, String format, Object... args) {
        String msg = format(format, args);
        sXLogFilePrinter.d(tag, msg);
        return sLogPrinter != null ? sLogPrinter.d(tag, buildMessage(msg)) : Log.d(tag, buildMessage(msg));
    }

    // error
    public static int e(String tag, String msg) {
        sXLogFilePrinter.e(tag, msg);
        return sLogPrinter != null ? sLogPrinter.e(tag, buildMessage(msg)) : Log.e(tag, buildMessage(msg));
    }

    public static int e(String tag, String msg, Throwable tr) {
        sXLogFilePrinter.e(tag, msg, tr);
        return sLogPrinter != null ? sLogPrinter.e(tag, buildMessage(msg), tr) : Log.e(tag, buildMessage(msg), tr);
    }

    public static int e(String tag, String format, Object... args) {
        String msg = format(format, args);
        sXLogFilePrinter.e(tag, msg);
        return sLogPrinter != null ? sLogPrinter.e(tag, buildMessage(msg)) : Log.e(tag, buildMessage(msg));
    }

    // info
    public static int i(String tag, String msg) {
        sXLogFilePrinter.i(tag, msg);
        return sLogPrinter != null ? sLogPrinter.i(tag, buildMessage(msg)) : Log.i(tag, buildMessage(msg));
    }

    public static int i(String tag, String msg, Throwable tr) {
        sXLogFilePrinter.i(tag, msg, tr);
        return sLogPrinter != null ? sLogPrinter.i(tag, buildMessage(msg), tr) : Log.i(tag, buildMessage(msg), tr);
    }

    public static int i(String tag, String format, Object... args) {
        String msg = format(format, args);
        sXLogFilePrinter.i(tag, msg);
        return sLogPrinter != null ? sLogPrinter.i(tag, buildMessage(msg)) : Log.i(tag, buildMessage(msg));
    }

    // warn
    public static int w(String tag, String msg) {
        sXLogFilePrinter.w(tag, msg);
        return sLogPrinter != null ? sLogPrinter.w(tag, buildMessage(msg)) : Log.w(tag, buildMessage(msg));
    }

    public static int w(String tag, String msg, Throwable tr) {
        sXLogFilePrinter.w(tag, msg, tr);
        return sLogPrinter != null ? sLogPrinter.w(tag, buildMessage(msg), tr) : Log.w(tag, buildMessage(msg), tr);
    }

    public static int w(String tag, String format, Object... args) {
        String msg = format(format, args);
        sXLogFilePrinter.w(tag, msg);
        return sLogPrinter != null ? sLogPrinter.w(tag, buildMessage(msg)) : Log.w(tag, buildMessage(msg));
    }

    /**
     * log printer
     *
     * @param logPrinter
     */
    public static void setLogPrinter(IARMLogPrinter logPrinter) {
        // Affects only the second sink for later calls; passing null goes back to
        // android.util.Log, and the xlog sink keeps receiving everything.
        ARMLog.sLogPrinter = logPrinter;
    }

    /**
     * Logs one error line per stack frame as class.method(), without file or line numbers, all
     * under the tag dumpStack; each line also reaches xlog through ARMLog.e.
     */
    public static void dumpStack(Throwable tr) {
        StackTraceElement[] elements = tr.getStackTrace();
        for (StackTraceElement element : elements) {
            String methodName = element.getClassName() + "." + element.getMethodName() + "()";
            ARMLog.e("dumpStack", "-------" + methodName);
        }
    }
}
