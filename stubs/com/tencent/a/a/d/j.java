/* Stand-in for the WeChat SDK's launch-mini-program request (obfuscated name d.j.a). */
package com.tencent.a.a.d;

import android.os.Bundle;

public class j {
    public static class a extends com.tencent.a.a.c.a {
        /** user name */
        public String c;
        /** path */
        public String d;
        /** mini-program type */
        public int e;

        @Override
        public int type() {
            return com.tencent.a.a.g.c.TYPE_LAUNCH_MINI_PROGRAM;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_launch_wxminiprogram_username", c);
            bundle.putString("_launch_wxminiprogram_path", d);
            bundle.putInt("_launch_wxminiprogram_type", e);
        }
    }
}
