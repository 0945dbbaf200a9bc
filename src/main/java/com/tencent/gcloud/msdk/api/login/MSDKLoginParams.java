package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;

/**
 * A login call as the channel's login plug-in receives it.
 */
public class MSDKLoginParams extends MSDKBaseParams {
    public int methodID;
    public String permissions;
    public String subChannel;
    public String extraJson;
}
