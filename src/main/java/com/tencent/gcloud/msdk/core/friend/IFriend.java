package com.tencent.gcloud.msdk.core.friend;

import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;

/**
 * A channel's friend plug-in, com.tencent.gcloud.msdk.friend.&lt;channel&gt;Friend(String). It answers
 * through IT.onPluginRetCallback on the observer it is given (201), friend queries on 202.
 */
public interface IFriend {
    void share(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void queryFriends(String openID, int count, int page, boolean reset, String seqID, String extra);

    boolean isBackendSupported(int methodID, int type, String seqID);

    boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqID);
}
