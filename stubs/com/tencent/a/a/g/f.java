/*
 * Stand-in for the WeChat SDK's API factory (obfuscated name g.f).
 */
package com.tencent.a.a.g;

import android.content.Context;

public class f {
    /** createWXAPI */
    public static c a(Context context, String appId) {
        return new c(context, appId);
    }
}
