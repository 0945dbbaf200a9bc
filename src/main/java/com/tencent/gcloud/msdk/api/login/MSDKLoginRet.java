/*
 * Adds to the MSDKRet codes who logged in and with what token. Every constructor passes straight
 * to MSDKRet, either from codes and messages or from JSON.
 */
package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.json.JsonProp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login result: who logged in (channel, channel id, open id) with the channel's token, and the
 * channel's own data (channelInfo, JSON) as its plug-in gave it.
 */
public class MSDKLoginRet extends MSDKRet {
    /**
     * MSDKLogin fills this from the plug-in's channel open id, and group backend requests send it
     * as openID.
     */
    @JsonProp("openID")
    public String openID;
    /**
     * Taken from the plug-in data's access_token, or from its code when there is no access_token.
     */
    @JsonProp("token")
    public String token;
    @JsonProp("channel")
    public String channel;
    @JsonProp("channelID")
    public int channelID;
    @JsonProp("channelInfo")
    public String channelInfo;

    public MSDKLoginRet() {
    }

    public MSDKLoginRet(int methodNameID, int retCode) {
        super(methodNameID, retCode);
    }

    public MSDKLoginRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        super(methodNameID, retCode, thirdCode, thirdMsg);
    }

    public MSDKLoginRet(int methodNameID, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        super(methodNameID, retCode, retMsg, thirdCode, thirdMsg);
    }

    /**
     * Only this string form throws JSONException; MSDKLogin.restore uses it on the saved login and
     * drops a login it can't read.
     */
    public MSDKLoginRet(String json) throws JSONException {
        super(json);
    }

    public MSDKLoginRet(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String toString() {
        return "MSDKLoginRet{" + super.toString() + ", openID='" + openID + '\'' + ", token='" + token + '\''
                + ", channel='" + channel + '\'' + ", channelID=" + channelID + ", channelInfo='" + channelInfo + '\'' + '}';
    }
}
