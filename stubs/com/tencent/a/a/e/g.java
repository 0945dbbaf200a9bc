/*
 * Stand-in for the WeChat SDK's media object of a message (the type of e.j's field e, never
 * named by the code): checks its arguments and writes itself into the request's extras.
 */
package com.tencent.a.a.e;

import android.os.Bundle;

public interface g {
    /** checkArgs */
    boolean b();

    void toBundle(Bundle bundle);
}
