/*
 * Stand-in for the HTTP DNS resolver SDK's logger (names as the code calls them): each line goes to
 * logcat under the tag "HttpDns" and to every registered log sink.
 */
package com.tencent.msdk.dns.base.d;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class a {
    private static final String TAG = "HttpDns";
    private static final List<b> SINKS = new CopyOnWriteArrayList<>();

    /** Registers a log sink. */
    public static void a(b sink) {
        SINKS.add(sink);
    }

    /** Logs the line; with arguments, the line is a String.format pattern. */
    public static void a(String format, Object... args) {
        String msg = args.length == 0 ? format : String.format(format, args);
        Log.d(TAG, msg);
        for (b sink : SINKS) {
            sink.println(Log.DEBUG, TAG, msg, null);
        }
    }
}
