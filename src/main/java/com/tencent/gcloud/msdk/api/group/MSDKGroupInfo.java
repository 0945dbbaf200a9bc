/*
 * Names one group by id and display name; it is built empty for the game to fill, or from JSON
 * through the JsonSerializable base.
 */
package com.tencent.gcloud.msdk.api.group;

import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

import org.json.JSONObject;

/**
 * A channel's group (QQ group, WeChat chat room).
 */
public class MSDKGroupInfo extends JsonSerializable {
    @JsonProp("groupID")
    public String groupID;
    @JsonProp("groupName")
    public String groupName;

    public MSDKGroupInfo() {
    }

    /**
     * Unlike the string-based request constructors, this one declares no JSONException.
     */
    public MSDKGroupInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String toString() {
        return "MSDKGroupInfo{groupID='" + groupID + "', groupName='" + groupName + "'}";
    }
}
