package com.tencent.gcloud.msdk.core.interfaces;

import android.content.Intent;

/**
 * A pending request's handler of the activity result that answers it.
 */
public interface IActivityEventHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
