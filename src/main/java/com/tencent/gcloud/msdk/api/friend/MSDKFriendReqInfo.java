/*
 * Holds one share or send request, parsed from a JSON string by the JsonSerializable base;
 * JsonProp ties each field to its JSON key.
 */
package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

import org.json.JSONException;

/**
 * A share or send request, read from the JSON the game hands over.
 */
public class MSDKFriendReqInfo extends JsonSerializable {
    @JsonProp("type")
    public int type;
    @JsonProp("user")
    public String user;
    @JsonProp("title")
    public String title;
    @JsonProp("desc")
    public String desc;
    @JsonProp("link")
    public String link;
    @JsonProp("thumbPath")
    public String thumbPath;
    @JsonProp("imagePath")
    public String imagePath;
    @JsonProp("mediaPath")
    public String mediaPath;
    @JsonProp("extraJson")
    public String extraJson;

    /**
     * Throws JSONException when the string is not valid JSON, so a caller never gets a half-built
     * request.
     */
    public MSDKFriendReqInfo(String json) throws JSONException {
        super(json);
    }

    /**
     * Prints the class name followed directly by the JSON form, for logs.
     */
    @Override
    public String toString() {
        return "MSDKFriendReqInfo" + toJSONObject();
    }
}
