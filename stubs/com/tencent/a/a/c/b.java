/*
 * Stand-in for the WeChat SDK's base response (obfuscated name c.b): the WeChat app's answer,
 * read from the extras of the Intent it sends back (also the answer to a share or send).
 */
package com.tencent.a.a.c;

import android.os.Bundle;

public class b {
    /** error code: 0 ok, -2 cancelled, -4 denied */
    public int a;
    /** error text */
    public String b_3;

    public void fromBundle(Bundle bundle) {
        a = bundle.getInt("_wxapi_baseresp_errcode");
        b_3 = bundle.getString("_wxapi_baseresp_errstr");
    }
}
