/*
 * Stand-in for a WeChat SDK request sent by the WeChat app to the game (obfuscated name e.b.a):
 * WeChat asks the game for content, carrying the user's open id.
 */
package com.tencent.a.a.e;

public class b {
    public static class a extends com.tencent.a.a.c.a {
        @Override
        public int type() {
            return com.tencent.a.a.g.c.TYPE_GET_MESSAGE;
        }
    }
}
