package com.tencent.gcloud.msdk.core;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * The answer of an inner step: its value, or a failed result.
 */
public interface MSDKInnerCallback<T> {
    void onNotify(T result);

    void onResult(MSDKRet ret);
}
