/*
 * Adds two int flags to the base result. The JsonSerializable constructor reads them from the
 * answer JSON by their JsonProp names.
 */
package com.tencent.gcloud.msdk.api.account;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.json.JsonProp;

import org.json.JSONObject;

/**
 * An account call's result: 1315 registration status (isRegister, isReceiveEmail, 1 for yes),
 * 1311 verify code sent.
 */
public class MSDKAccountRet extends MSDKRet {
    @JsonProp("isRegister")
    public int isRegister;
    @JsonProp("isReceiveEmail")
    public int isReceiveEmail;

    public MSDKAccountRet(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String toString() {
        // Wraps the base class's field list, so all eight fields appear in the text.
        return "MSDKAccountRet{" + super.toString() + ", isRegister=" + isRegister + ", isReceiveEmail=" + isReceiveEmail + '}';
    }
}
