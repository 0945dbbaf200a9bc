/*
 * Carries the result of a notice request: the fields inherited from MSDKRet, plus a request ID and
 * the list of notices. The @JsonList annotation names MSDKNoticeInfo as the type of the list's
 * elements.
 */
package com.tencent.gcloud.msdk.api.notice;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.json.JsonList;
import com.tencent.gcloud.msdk.tools.json.JsonProp;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告返回信息
 */
public class MSDKNoticeRet extends MSDKRet {

    /**
     * 公告请求ID
     */
    @JsonProp("reqID")
    public String reqID;
    /**
     * 公告信息列表
     */
    @JsonProp("noticeInfoList")
    @JsonList("MSDKNoticeInfo")
    public ArrayList<MSDKNoticeInfo> noticeInfoList;

    public MSDKNoticeRet() {
    }

    public MSDKNoticeRet(int retCode) {
    }

    /**
     * Hands the JSON text to the MSDKRet constructor; a JSONException propagates to the caller.
     */
    public MSDKNoticeRet(String json) throws JSONException
    {
        super(json);
    }

    public MSDKNoticeRet(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    @Override
    public String toString() {
        // Prints only reqID and noticeInfoList, so the inherited result fields are left out, and
        // each notice prints through its own toString.
        return "MSDKNoticeRet{" +
                "reqID=" + reqID +
                ", noticeInfoList=" + noticeInfoList +
                '}';
    }
}
