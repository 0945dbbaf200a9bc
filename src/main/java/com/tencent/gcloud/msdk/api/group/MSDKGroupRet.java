package com.tencent.gcloud.msdk.api.group;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.json.JsonList;
import com.tencent.gcloud.msdk.tools.json.JsonProp;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A group call's result (observer 301). From the backend also: status (state: 1 the union has a
 * group; relation: 1 the player is in the group) and the groups concerned.
 */
public class MSDKGroupRet extends MSDKRet {
    @JsonProp("status")
    public int status;
    @JsonProp("groupList")
    @JsonList("MSDKGroupInfo")
    public ArrayList<MSDKGroupInfo> groupList;

    public MSDKGroupRet(int methodNameID, int retCode) {
        super(methodNameID, retCode);
    }

    public MSDKGroupRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        super(methodNameID, retCode, thirdCode, thirdMsg);
    }

    public MSDKGroupRet(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String toString() {
        return "MSDKGroupRet{" + super.toString() + ", status=" + status + ", groupList=" + groupList + '}';
    }
}
