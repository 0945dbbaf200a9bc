package com.tencent.gcloud.msdk.core.interfaces;

import android.content.Intent;

/**
 * A lifecycle observer that looks at each Intent the game activity starts with or receives, for
 * a wake-up by its channel.
 */
public interface IWakeup {
    void notifyReceiveIntent(Intent intent);
}
