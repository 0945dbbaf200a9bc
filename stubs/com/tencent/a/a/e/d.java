/* Stand-in for the WeChat SDK's send-message request (obfuscated name e.d.a). */
package com.tencent.a.a.e;

import android.os.Bundle;

public class d {
    public static class a extends com.tencent.a.a.c.a {
        /** message */
        public j c;
        /** scene: 0 chat, 1 moments, 3 a given user */
        public int d;
        /** the user of scene 3 */
        public String e;

        @Override
        public int type() {
            return com.tencent.a.a.g.c.TYPE_SEND_MESSAGE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            c.toBundle(bundle);
            bundle.putInt("_wxapi_sendmessagetowx_req_scene", d);
            bundle.putString("_wxapi_sendmessagetowx_req_use_open_id", e);
        }
    }
}
