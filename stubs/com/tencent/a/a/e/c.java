/*
 * Stand-in for the WeChat SDK's sign-in request and response (obfuscated names e.c.a / e.c.b).
 */
package com.tencent.a.a.e;

import android.os.Bundle;

public class c {
    public static class a extends com.tencent.a.a.c.a {
        /** scope */
        public String c;
        /** state */
        public String d;

        @Override
        public int type() {
            return com.tencent.a.a.g.c.TYPE_AUTH;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_sendauth_req_scope", c);
            bundle.putString("_wxapi_sendauth_req_state", d);
        }
    }

    public static class b extends com.tencent.a.a.c.b {
        /** the user's open id */
        public String d;
        /** the auth code */
        public String e;

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            d = bundle.getString("_wxapi_sendauth_resp_openid");
            e = bundle.getString("_wxapi_sendauth_resp_code");
        }
    }
}
