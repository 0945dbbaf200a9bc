package com.tencent.gcloud.msdk.core;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * The answer of an inner step: its value, or a failed result.
 */
public abstract class MSDKInnerCallback<T> {
    protected String seqID;

    public MSDKInnerCallback() {
    }

    public MSDKInnerCallback(String seqID) {
        this.seqID = seqID;
    }

    public abstract void onNotify(T result);

    public abstract void onResult(MSDKRet ret);
}
