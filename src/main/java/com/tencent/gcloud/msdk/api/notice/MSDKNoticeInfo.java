/*
 * Holds one notice entry as public fields, each bound to a JSON key by its @JsonProp annotation,
 * so an instance can be built by handing a JSON string or a JSONObject to the JsonSerializable
 * constructors. The nested textInfo object and the picUrlList elements are separate
 * JsonSerializable types, and @JsonList names the list's element type. No field is checked or
 * defaulted here: numbers start at 0 and references at null until set.
 */
package com.tencent.gcloud.msdk.api.notice;

import com.tencent.gcloud.msdk.tools.json.JsonList;
import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告信息
 */
public class MSDKNoticeInfo extends JsonSerializable {
    /**
     * 公告ID
     */
    @JsonProp("noticeID")
    public int noticeID;
    /**
     * 公告类型
     */
    @JsonProp("noticeType")
    public int noticeType;
    /**
     * 公告组划分
     */
    @JsonProp("noticeGroup")
    public String noticeGroup;
    /**
     * 公告生效时间
     */
    @JsonProp("beginTime")
    public int beginTime;
    /**
     * 公告失效时间
     */
    @JsonProp("endTime")
    public int endTime;
    /**
     * 公告更新时间
     */
    @JsonProp("updateTime")
    public int updateTime;
    /**
     * 公告排序
     */
    @JsonProp("order")
    public int order;
    /**
     * 公告内容类型
     */
    @JsonProp("contentType")
    public int contentType;
    /**
     * 配置公告时选择的语言
     */
    @JsonProp("language")
    public String language;
    /**
     * 文本信息
     */
    @JsonProp("textInfo")
    public MSDKNoticeTextInfo textInfo;
    /**
     * 公告Web URL
     */
    @JsonProp("webUrl")
    public String webUrl;
    /**
     * 游戏公告扩展字段
     */
    @JsonProp("extraJson")
    public String extraJson;
    /**
     * 图片信息列表
     */
    @JsonProp("picUrlList")
    @JsonList("MSDKNoticePictureInfo")
    public ArrayList<MSDKNoticePictureInfo> picUrlList;

    /**
     * Leaves every field at its Java default, for callers that assign the fields directly.
     */
    public MSDKNoticeInfo() {
    }

    /**
     * Passes the raw JSON text to the superclass; a JSONException from it propagates, so a
     * malformed string yields no instance.
     */
    public MSDKNoticeInfo(String json) throws JSONException {
        super(json);
    }

    /**
     * Passes an already parsed object to the superclass; unlike the String form, this one declares
     * no checked exception.
     */
    public MSDKNoticeInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String toString() {
        // A null String or textInfo prints as null, and picUrlList prints through
        // ArrayList.toString, which calls each picture entry's own toString inside brackets, e.g.
        // [MSDKNoticePictureInfo{...}].
        return "MSDKNoticeInfo{" +
                "noticeID=" + noticeID +
                ", noticeType=" + noticeType +
                ", noticeGroup='" + noticeGroup + '\'' +
                ", beginTime=" + beginTime +
                ", endTime=" + endTime +
                ", updateTime=" + updateTime +
                ", order=" + order +
                ", contentType=" + contentType +
                ", language='" + language + '\'' +
                ", textInfo=" + textInfo +
                ", webUrl='" + webUrl + '\'' +
                ", extraJson='" + extraJson + '\'' +
                ", picUrlList=" + picUrlList +
                '}';
    }

}
