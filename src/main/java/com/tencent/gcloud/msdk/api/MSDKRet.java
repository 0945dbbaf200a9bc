/*
 * A result type shared by the SDK's calls. JsonSerializable fills the annotated fields from a JSON
 * string or object, and the numeric constructors fill them directly. The constructors chain: the
 * five-argument one sets methodNameID and retCode, then thirdCode and thirdMsg, then retMsg.
 * toString lists all six fields, with the strings in quotes.
 */
package com.tencent.gcloud.msdk.api;

import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every result: the method it answers, the SDK's code and the channel's (third) code.
 * The fields have no initialisers, so that values read from JSON by JsonSerializable stay.
 */
public class MSDKRet extends JsonSerializable {
    @JsonProp("methodNameID")
    public int methodNameID;
    @JsonProp("retCode")
    public int retCode;
    @JsonProp("retMsg")
    public String retMsg;
    @JsonProp("thirdCode")
    public int thirdCode;
    @JsonProp("thirdMsg")
    public String thirdMsg;
    @JsonProp("extraJson")
    public String extraJson;

    public MSDKRet() {
    }

    /**
     * methodNameID stays 0 here. A caller that needs it sets the field afterwards, as MSDKAccount
     * does on its JSON-built result.
     */
    public MSDKRet(int retCode) {
        this.retCode = retCode;
    }

    public MSDKRet(int methodNameID, int retCode) {
        this.methodNameID = methodNameID;
        this.retCode = retCode;
    }

    public MSDKRet(int methodNameID, int retCode, String retMsg) {
        this(methodNameID, retCode);
        this.retMsg = retMsg;
    }

    public MSDKRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        this(methodNameID, retCode);
        this.thirdCode = thirdCode;
        this.thirdMsg = thirdMsg;
    }

    /**
     * retMsg is set last, after the chained constructors, since none of them takes it together
     * with the third code.
     */
    public MSDKRet(int methodNameID, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        this(methodNameID, retCode, thirdCode, thirdMsg);
        this.retMsg = retMsg;
    }

    public MSDKRet(String json) throws JSONException {
        super(json);
    }

    public MSDKRet(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String toString() {
        return "methodNameID=" + methodNameID + ", retCode=" + retCode + ", retMsg='" + retMsg + '\''
                + ", thirdCode=" + thirdCode + ", thirdMsg='" + thirdMsg + '\'' + ", extraJson='" + extraJson + '\'';
    }
}
