/*
 * Carries a friend query result; both constructors just pass on to MSDKRet, one from codes and a
 * message, the other from JSON.
 */
package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a friend query (202).
 */
public class MSDKFriendRet extends MSDKRet {
    public MSDKFriendRet(int methodNameID, int retCode, String retMsg) {
        super(methodNameID, retCode, retMsg);
    }

    public MSDKFriendRet(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
