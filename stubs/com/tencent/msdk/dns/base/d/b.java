/*
 * Stand-in for the HTTP DNS resolver SDK's log sink interface (names as the code calls them):
 * every line the SDK logs is handed to each registered sink.
 */
package com.tencent.msdk.dns.base.d;

public interface b {
    void println(int level, String tag, String msg, Throwable throwable);
}
