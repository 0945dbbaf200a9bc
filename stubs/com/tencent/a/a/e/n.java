/* Stand-in for the WeChat SDK's web page object (obfuscated name e.n). */
package com.tencent.a.a.e;

import android.os.Bundle;

public class n implements g {
    /** web page URL */
    public String a;

    @Override
    public boolean b() {
        return a != null && !a.isEmpty() && a.length() <= 10240;
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_wxwebpageobject_webpageUrl", a);
    }
}
