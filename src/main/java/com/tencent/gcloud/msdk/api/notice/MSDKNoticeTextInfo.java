/*
 * Holds the text part of a notice (title, body and a redirect URL) as JSON-annotated public
 * fields; a notice reaches it through its textInfo field.
 */
package com.tencent.gcloud.msdk.api.notice;

import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本公告信息
 */
public class MSDKNoticeTextInfo extends JsonSerializable {
    /**
     * 文本公告内容
     */
    @JsonProp("noticeContent")
    public String noticeContent;
    /**
     * 文本公告跳转的URL
     */
    @JsonProp("noticeRedirectUrl")
    public String noticeRedirectUrl;
    /**
     * 文本公告标题
     */
    @JsonProp("noticeTitle")
    public String noticeTitle;

    public MSDKNoticeTextInfo() {
    }

    /**
     * Hands the JSON text to the superclass, and a JSONException from it reaches the caller.
     */
    public MSDKNoticeTextInfo(String json) throws JSONException {
        super(json);
    }

    public MSDKNoticeTextInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String toString() {
        // Prints the title first even though it is declared last; a null field prints as null
        // inside the quotes.
        return "MSDKNoticeTextInfo{" +
                "noticeTitle='" + noticeTitle + '\'' +
                ", noticeContent='" + noticeContent + '\'' +
                ", noticeRedirectUrl='" + noticeRedirectUrl + '\'' +
                '}';
    }
}
