package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * The game's observer of share and send results (201) and friend queries (202).
 */
public interface MSDKFriendObserver {
    void onDeliverMessageNotify(MSDKRet ret);

    void onQueryFriendNotify(MSDKFriendRet ret);
}
