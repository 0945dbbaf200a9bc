/* Stand-in for the WeChat SDK's text object (obfuscated name e.m). */
package com.tencent.a.a.e;

import android.os.Bundle;

public class m implements g {
    /** text */
    public String a;

    @Override
    public boolean b() {
        return a != null && !a.isEmpty() && a.length() <= 10240;
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_wxtextobject_text", a);
    }
}
