package com.tencent.gcloud.msdk.core.group;

import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKGroupMessage;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;

/**
 * A channel's group plug-in, com.tencent.gcloud.msdk.group.&lt;channel&gt;Group(). Each call answers
 * 1 when the backend is to handle it, or 0 when the plug-in has reported the result (301) itself.
 */
public interface IGroup {
    int bindGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extra);

    int createGroup(MSDKUnionInfo unionInfo, String seqID, String extra);

    int getGroupList(String seqID, String extra);

    int getGroupRelation(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extra);

    int getGroupState(MSDKUnionInfo unionInfo, String seqID, String extra);

    int joinGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String seqID, String extra);

    int remindToBindGroup(MSDKUnionInfo unionInfo, String seqID, String extra);

    int sendGroupMessage(MSDKUnionInfo unionInfo, MSDKGroupMessage messageInfo, String seqID, String extra);

    int unbindGroup(MSDKUnionInfo unionInfo, String seqID, String extra);
}
