package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * The game's observer of login results (login, auto login, switch user) and of the other
 * results of the login part (logout, wake-ups).
 */
public interface MSDKLoginObserver {
    void onLoginRetNotify(MSDKLoginRet ret);

    void onBaseRetNotify(MSDKRet ret);
}
