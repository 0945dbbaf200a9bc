package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * The result of a friend query. Its fields and constructors come with the share issue.
 */
public class MSDKFriendRet extends MSDKRet {
}
