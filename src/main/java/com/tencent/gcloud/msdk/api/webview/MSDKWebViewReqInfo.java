/*
 * Bundles the options for opening a web page: the URL, a screen orientation code, browser and
 * close flags, and an extra JSON string. The three WEBVIEW_SCREEN constants give the orientation
 * codes for screenType: 1 default, 2 portrait, 3 landscape.
 */
package com.tencent.gcloud.msdk.api.webview;

import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKWebViewReqInfo extends JsonSerializable {
    /**
     * 默认旋转
     */
    public static final int WEBVIEW_SCREEN_DEFAULT = 1;
    /**
     * 竖屏
     */
    public static final int WEBVIEW_SCREEN_PORTRAIT = 2;
    /**
     * 横屏
     */
    public static final int WEBVIEW_SCREEN_LANDSCAPE = 3;
    @JsonProp("url")
    public String url;
    /**
     * A new instance holds 0 here, which none of the three constants uses, until a value is
     * assigned.
     */
    @JsonProp("screenType")
    public int screenType;
    @JsonProp("isBrowser")
    public boolean isBrowser;
    @JsonProp("isX5Close")
    public boolean isX5Close;
    public boolean isFullScreen;
    public boolean isUseURLEncode;
    @JsonProp("extraJson")
    public String extraJson;


    public MSDKWebViewReqInfo() {
    }

    /**
     * Hands the JSON text to the superclass; a JSONException propagates.
     */
    public MSDKWebViewReqInfo(String json) throws JSONException {
        super(json);
    }

    public MSDKWebViewReqInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String toString() {
        return "MSDKWebViewReqInfo{" +
                "url=" + url +
                ", screenType='" + screenType + '\'' +
                ", isBrowser='" + isBrowser + '\'' +
                ", isX5Close='" + isX5Close + '\'' +
                ", isFullScreen='" + isFullScreen + '\'' +
                ", isUseURLEncode='" + isUseURLEncode + '\'' +
                ", extraJson='" + extraJson + '\'' +
                ", isFullscreen='" + isFullScreen + '\'' +
                '}';
    }
}
