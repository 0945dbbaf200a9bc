package com.tencent.gcloud.msdk.core.login;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;

/**
 * A channel's login plug-in, com.tencent.gcloud.msdk.login.&lt;channel&gt;Login(String seqID).
 * It answers through IT.onPluginRetCallback: 109 with the channel's token or 101 with an error,
 * and 108 for logout.
 */
public interface LoginInterface {
    void login(MSDKLoginParams loginParams);

    void logout(MSDKBaseParams logoutParams);
}
