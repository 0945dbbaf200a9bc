package com.tencent.gcloud.msdk.api;

/**
 * What every call hands its plug-in: the sequence id that ties the call to its result.
 */
public class MSDKBaseParams {
    public String seqID;
}
