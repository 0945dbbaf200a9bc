/* Stand-in for the WeChat SDK's music object (obfuscated name e.l). */
package com.tencent.a.a.e;

import android.os.Bundle;

public class l implements g {
    /** music page URL */
    public String a;
    /** music data URL */
    public String c;

    @Override
    public boolean b() {
        return a != null && !a.isEmpty() || c != null && !c.isEmpty();
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_wxmusicobject_musicUrl", a);
        bundle.putString("_wxmusicobject_musicDataUrl", c);
    }
}
