/*
 * Implements the log printer by posting each message to one background HandlerThread, where it is
 * written through the mars xlog Log class and counted toward a periodic flush. Levels map to Log
 * methods as d to d, i to c, w to b and e to a; the Throwable overloads append the stack trace
 * text before posting. Every method returns 0 at once, so the caller does not wait for the write.
 */
package com.tencent.edu.arm.player.log;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.mars.xlog.Log;

public class ARMXLogImpl implements IARMLogPrinter {
    /**
     * Static and reassigned by each constructor, so all instances post to the handler created most
     * recently.
     */
    private static HandlerThread sHandlerThread;
    private static Handler sHandler;
    /**
     * Incremented by writeDisk, which the posted runnables call on the handler thread.
     */
    private static int sLogCount;

    public ARMXLogImpl() {
        sHandlerThread = new HandlerThread("ARMXLog");
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    @Override
    public int d(String tag, String message) {
        final String finalTag = tag;
        final String finalMessage = message;
        // Posting moves file I/O off the caller's thread, and the single looper runs entries in
        // the order they were posted.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(finalTag, finalMessage);
                writeDisk();
            }
        });
        return 0;
    }

    @Override
    public int d(String tag, String message, Throwable throwable) {
        final String finalTag = tag;
        // The trace is joined on the caller's thread, so the worker logs one combined string
        // through the same two-argument call.
        final String finalMessage = message + "\n" + android.util.Log.getStackTraceString(throwable);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(finalTag, finalMessage);
                writeDisk();
            }
        });
        return 0;
    }

    @Override
    public int i(String tag, String message) {
        final String finalTag = tag;
        final String finalMessage = message;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.c(finalTag, finalMessage);
                writeDisk();
            }
        });
        return 0;
    }

    @Override
    public int i(String tag, String message, Throwable throwable) {
        final String finalTag = tag;
        final String finalMessage = message + "\n" + android.util.Log.getStackTraceString(throwable);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.c(finalTag, finalMessage);
                writeDisk();
            }
        });
        return 0;
    }

    @Override
    public int w(String tag, String message) {
        final String finalTag = tag;
        final String finalMessage = message;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.b(finalTag, finalMessage);
                writeDisk();
            }
        });
        return 0;
    }

    @Override
    public int w(String tag, String message, Throwable throwable) {
        final String finalTag = tag;
        final String finalMessage = message + "\n" + android.util.Log.getStackTraceString(throwable);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.b(finalTag, finalMessage);
                writeDisk();
            }
        });
        return 0;
    }


    @Override
    public int e(String tag, String message) {
        final String finalTag = tag;
        final String finalMessage = message;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.a(finalTag, finalMessage);
                writeDisk();
            }
        });
        return 0;
    }

    @Override
    public int e(String tag, String message, Throwable throwable) {
        final String finalTag = tag;
        final String finalMessage = message + "\n" + android.util.Log.getStackTraceString(throwable);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.a(finalTag, finalMessage);
                writeDisk();
            }
        });
        return 0;
    }

    // Flushes the xlog buffer every 100 log entries
    public static void writeDisk() {
        sLogCount++;
        // Only counts that are multiples of 100 pass, e.g. 100 and 200; counts 1 to 99 add entries
        // without calling Log.a(true), and the count is never reset.
        if (sLogCount % 100 == 0) {
            Log.a(true);
        }
    }
}
