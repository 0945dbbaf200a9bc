/* Stand-in for the WeChat SDK's video object (obfuscated name e.h). */
package com.tencent.a.a.e;

import android.os.Bundle;

public class h implements g {
    /** video URL */
    public String a;
    /** low-band URL */
    public String b_3;

    @Override
    public boolean b() {
        return a != null && !a.isEmpty() || b_3 != null && !b_3.isEmpty();
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_wxvideoobject_videoUrl", a);
        bundle.putString("_wxvideoobject_videoLowBandUrl", b_3);
    }
}
