/*
 * Result of a web view event, adding a message type, message JSON, an embedded page URL with its
 * load progress, and a network type to the common result fields.
 */
package com.tencent.gcloud.msdk.api.webview;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.json.JsonProp;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKWebViewRet extends MSDKRet {

    @JsonProp("msgType")
    public int msgType;
    @JsonProp("msgJsonData")
    public String msgJsonData;
    @JsonProp("embedUrl")
    public String embedUrl;
    @JsonProp("embedProgress")
    public float embedProgress;
    /**
     * The annotation spells the key networktype in lowercase, unlike the field name, so keep the
     * two spellings distinct when renaming.
     */
    @JsonProp("networktype")
    public int networkType;




    public MSDKWebViewRet() {}


    /**
     * Sets the inherited retCode directly instead of passing it to a super constructor.
     */
    public MSDKWebViewRet(int retCode) {
        this.retCode = retCode;
    }

    public MSDKWebViewRet(String json) throws JSONException
    {
        super(json);
    }

    public MSDKWebViewRet(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    @Override
    public String toString() {
        // Appends only msgType and msgJsonData to the superclass string; embedUrl, embedProgress
        // and networkType are not printed.
        return super.toString() + ", msgType = " + msgType + ", msgJsonData = '" + msgJsonData + '\'';
    }
}
