/*
 * Stand-in for a WeChat SDK request sent by the WeChat app to the game (obfuscated name e.e.a):
 * WeChat opens the game from a message, carrying the user's open id.
 */
package com.tencent.a.a.e;

public class e {
    public static class a extends com.tencent.a.a.c.a {
        @Override
        public int type() {
            return com.tencent.a.a.g.c.TYPE_SHOW_MESSAGE;
        }
    }
}
