package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * The friend part of the core: the game's friend observer gets the results of the friend
 * plug-ins. Share and send through the plug-ins come with the share issue.
 */
public class MSDKFriend {
    private static MSDKFriendObserver sObserver;

    public static void setFriendObserver(MSDKFriendObserver observer) {
        sObserver = observer;
    }

    public static void share(MSDKFriendReqInfo reqInfo, String channel) {
        MSDKLog.e("share to " + channel + " : no friend plug-ins in this build");
    }

    public static void sendMessage(MSDKFriendReqInfo reqInfo, String channel) {
        MSDKLog.e("sendMessage to " + channel + " : no friend plug-ins in this build");
    }

    /**
     * 201: share or send result, 202: friend query result.
     */
    public static void onPluginRet(int observerID, MSDKRet ret, String seqID) {
        if (sObserver == null) {
            MSDKLog.e("[ " + seqID + " ] no friend observer for " + ret);
        } else if (observerID == 202) {
            sObserver.onQueryFriendNotify((MSDKFriendRet) ret);
        } else {
            sObserver.onDeliverMessageNotify(ret);
        }
    }
}
