/* Stand-in for the WeChat SDK's mini-program object (obfuscated name e.k). */
package com.tencent.a.a.e;

import android.os.Bundle;

public class k implements g {
    /** web page URL for old versions */
    public String a;
    /** mini-program user name */
    public String b_3;
    /** path */
    public String c;
    /** with share ticket */
    public boolean d;
    /** mini-program type */
    public int e;

    @Override
    public boolean b() {
        return a != null && !a.isEmpty() && b_3 != null && !b_3.isEmpty();
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_wxminiprogram_webpageurl", a);
        bundle.putString("_wxminiprogram_username", b_3);
        bundle.putString("_wxminiprogram_path", c);
        bundle.putBoolean("_wxminiprogram_withsharetiket", d);
        bundle.putInt("_wxminiprogram_type", e);
    }
}
