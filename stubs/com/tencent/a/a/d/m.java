/* Stand-in for the WeChat SDK's open-business-view request (obfuscated name d.m.a). */
package com.tencent.a.a.d;

import android.os.Bundle;

public class m {
    public static class a extends com.tencent.a.a.c.a {
        /** business type */
        public String c;
        /** query */
        public String d;
        /** ext info */
        public String e;

        @Override
        public int type() {
            return com.tencent.a.a.g.c.TYPE_OPEN_BUSINESS_VIEW;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_openbusinessview_businessType", c);
            bundle.putString("_openbusinessview_query", d);
            bundle.putString("_openbusinessview_extInfo", e);
        }
    }
}
