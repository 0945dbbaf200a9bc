package com.tencent.gcloud.msdk.core.login;

/**
 * A login plug-in whose channel token can be refreshed by the core: autoLogin resumes a kept
 * login of that channel only while the plug-in says refreshing is on.
 */
public interface TokenRefreshInterface {
    boolean isTokenAutoRefreshEnabled(String seqID);
}
