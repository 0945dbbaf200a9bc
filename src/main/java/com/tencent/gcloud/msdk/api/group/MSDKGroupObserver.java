package com.tencent.gcloud.msdk.api.group;

/**
 * The game's observer of group results.
 */
public interface MSDKGroupObserver {
    void onGroupRetNotify(MSDKGroupRet ret);
}
