/*
 * Result type for tool calls that adds a url field to the common MSDKRet fields, with constructors
 * that hand JSON to the superclass.
 */
package com.tencent.gcloud.msdk.api.tools;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.json.JsonProp;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKToolsRet extends MSDKRet {
    /**
     * URL
     */
    @JsonProp("url")
    public String url;

    public MSDKToolsRet() {
    }

    public MSDKToolsRet(int retCode) {
    }

    /**
     * A JSONException from the superclass propagates to the caller.
     */
    public MSDKToolsRet(String json) throws JSONException
    {
        super(json);
    }

    public MSDKToolsRet(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    @Override
    public String toString() {
        // Prints only url, unquoted; inherited result fields such as retCode are not part of this
        // string.
        return "MSDKToolsRet{" +
                "url=" + url +
                '}';
    }
}
