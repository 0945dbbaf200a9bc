/*
 * Describes one picture attached to a notice as JSON-annotated public fields; MSDKNoticeInfo's
 * @JsonList names this type as the element of its picUrlList.
 */
package com.tencent.gcloud.msdk.api.notice;

import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片公告信息
 */
public class MSDKNoticePictureInfo extends JsonSerializable
{
    /**
     * 图片URL
     */
    @JsonProp("noticePicUrl")
    public String noticePicUrl;
    /**
     * 图片Hashcode信息
     */
    @JsonProp("noticePicHashcode")
    public String noticePicHashcode;
    /**
     * 图片标题
     */
    @JsonProp("noticePicTitle")
    public String noticePicTitle;
    /**
     * 图片公告大小
     */
    @JsonProp("noticePicSize")
    public String noticePicSize;
    /**
     * 图片公告的屏幕方向
     */
    @JsonProp("screenDir")
    public int screenDir;

    /**
     * Leaves all text fields null and screenDir at 0.
     */
    public MSDKNoticePictureInfo() {
    }

    /**
     * Delegates the JSON text to the superclass; a failure surfaces as JSONException and no
     * instance is returned.
     */
    public MSDKNoticePictureInfo(String json) throws JSONException
    {
        super(json);
    }

    public MSDKNoticePictureInfo(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    @Override
    public String toString() {
        // The picture size is a String field, so it prints quoted; screenDir is the only unquoted
        // value.
        return "MSDKNoticePictureInfo{" +
                "noticePicUrl='" + noticePicUrl + '\'' +
                ", noticePicHashcode='" + noticePicHashcode + '\'' +
                ", noticePicTitle='" + noticePicTitle + '\'' +
                ", noticePicSize='" + noticePicSize + '\'' +
                ", screenDir=" + screenDir +
                '}';
    }

}
