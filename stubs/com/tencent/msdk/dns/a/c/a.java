/*
 * Stand-in for the HTTP DNS resolver SDK's remote-config provider interface (names as the code
 * calls them): the resolver stand-in asks it for its lookup timeout.
 */
package com.tencent.msdk.dns.a.c;

public interface a {
    int getInt(String key, int defaultValue);
}
