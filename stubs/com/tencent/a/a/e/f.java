/* Stand-in for the WeChat SDK's app-extend object (obfuscated name e.f). */
package com.tencent.a.a.e;

import android.os.Bundle;

public class f implements g {
    /** ext info */
    public String a;
    /** URL */
    public String b_3;

    @Override
    public boolean b() {
        return a != null && !a.isEmpty() || b_3 != null && !b_3.isEmpty();
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_wxappextendobject_extInfo", a);
        bundle.putString("_wxappextendobject_url", b_3);
    }
}
