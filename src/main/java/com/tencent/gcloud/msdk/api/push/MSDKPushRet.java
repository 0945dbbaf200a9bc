/*
 * Extends the common result type with a notification type and the notification payload as a
 * string. The constructors either set the codes directly or hand JSON to the superclass.
 */
package com.tencent.gcloud.msdk.api.push;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.json.JsonProp;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKPushRet extends MSDKRet {

    /**
     * 通知类型
     */
    @JsonProp("type")
    public int type;
    /**
     * 推送信息
     */
    @JsonProp("notification")
    public String notification;

    public MSDKPushRet() {
    }



    /**
     * Passes the code to the MSDKRet constructor that takes one.
     */
    public MSDKPushRet(int retCode) {
        super(retCode);
    }

    /**
     * Assigns the inherited retCode and thirdCode directly, after the implicit no-arg super call
     * rather than through super(retCode).
     */
    public MSDKPushRet(int retCode, int thirdCode) {
        this.retCode = retCode;
        this.thirdCode = thirdCode;
    }

    /**
     * Hands the JSON text to MSDKRet; a JSONException propagates to the caller.
     */
    public MSDKPushRet(String json) throws JSONException
    {
        super(json);
    }

    public MSDKPushRet(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    @Override
    public String toString() {
        // Includes the inherited retCode, retMsg, thirdCode, thirdMsg and extraJson next to type
        // and notification.
        return "MSDKPushRet{" +
                "type=" + type +
                ", retCode=" + retCode +
                ", notification='" + notification + '\'' +
                ", retMsg='" + retMsg + '\'' +
                ", thirdCode=" + thirdCode +
                ", thirdMsg='" + thirdMsg + '\'' +
                ", extraJson='" + extraJson + '\'' +
                '}';
    }
}
