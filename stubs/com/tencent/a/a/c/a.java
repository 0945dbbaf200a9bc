/*
 * Stand-in for the WeChat SDK's base request (obfuscated name c.a, fields as the code uses them).
 * The WeChat SDK is a sign-in service that is not rebuilt here: a request travels to the WeChat
 * app as the extras of an Intent, and comes back from it the same way.
 */
package com.tencent.a.a.c;

import android.os.Bundle;

public abstract class a {
    /** transaction */
    public String a_4;
    /** open id */
    public String b_3;

    /** The command this request is, as the Intent carries it (see g.c). */
    public abstract int type();

    public void toBundle(Bundle bundle) {
        bundle.putInt(com.tencent.a.a.g.c.KEY_TYPE, type());
        bundle.putString("_wxapi_basereq_transaction", a_4);
        bundle.putString("_wxapi_basereq_openid", b_3);
    }

    public void fromBundle(Bundle bundle) {
        a_4 = bundle.getString("_wxapi_basereq_transaction");
        b_3 = bundle.getString("_wxapi_basereq_openid");
    }
}
