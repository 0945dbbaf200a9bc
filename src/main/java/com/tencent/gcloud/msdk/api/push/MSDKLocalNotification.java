/*
 * Describes a local notification as a flat set of public fields, each bound to a JSON key by
 * @JsonProp, so it can be built from JSON text or a JSONObject and then read field by field.
 * Display options such as lights, ring, vibrate and iconType are plain ints. The schedule is kept
 * as separate date, hour and min strings rather than one time value. Nothing here checks the
 * values or how they combine; building an instance only fills fields.
 */
package com.tencent.gcloud.msdk.api.push;

import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields carry no defaults of their own: after the no-arg constructor every String is null and
 * every number 0, so a caller filling fields by hand must set each option it relies on.
 */
public class MSDKLocalNotification extends JsonSerializable {
    /**
     * 请求id
     */
    @JsonProp("builderID")
    public long builderID;
    /**
     * 请求类型
     */
    @JsonProp("type")
    public int type;
    /**
     * 触发动作
     */
    @JsonProp("actionType")
    public int actionType;
    /**
     * 内容
     */
    @JsonProp("content")
    public String content;
    /**
     * 自定义内容
     */
    @JsonProp("customContent")
    public String customContent;
    /**
     * 图标显示
     */
    @JsonProp("iconType")
    public int iconType;
    /**
     * 灯
     */
    @JsonProp("lights")
    public int lights;
    /**
     * 铃声
     */
    @JsonProp("ring")
    public int ring;
    /**
     * 自定义铃声
     */
    @JsonProp("ringRaw")
    public String ringRaw;
    /**
     * 震动
     */
    @JsonProp("vibrate")
    public int vibrate;
    /**
     * 样式
     */
    @JsonProp("styleID")
    public int styleID;
    /**
     * 小图标
     */
    @JsonProp("smallIcon")
    public String smallIcon;
    /**
     * 显示大图
     */
    @JsonProp("iconRes")
    public String iconRes;
    /**
     * 打开页面
     */
    @JsonProp("activity")
    public String activity;
    /**
     * 日期
     */
    @JsonProp("date")
    public String date;
    /**
     * 小时
     */
    @JsonProp("hour")
    public String hour;
    /**
     * 分钟
     */
    @JsonProp("min")
    public String min;
    /**
     * Intent
     */
    @JsonProp("intent")
    public String intent;
    /**
     * 标题
     */
    @JsonProp("title")
    public String title;
    /**
     * 链接
     */
    @JsonProp("url")
    public String url;
    /**
     * 包名
     */
    @JsonProp("packageName")
    public String packageName;
    /**
     * APK下载路径
     */
    @JsonProp("packageDownloadUrl")
    public String packageDownloadUrl;

    /**
     * Used when fields are assigned one by one rather than parsed.
     */
    public MSDKLocalNotification() {
    }

    /**
     * Delegates to the superclass with the raw JSON; if a JSONException propagates, the caller
     * gets no partly built instance.
     */
    public MSDKLocalNotification(String json) throws JSONException
    {
        super(json);
    }

    /**
     * Delegates to the superclass with a parsed object and declares no checked exception.
     */
    public MSDKLocalNotification(JSONObject jsonObject)
    {
        super(jsonObject);
    }


    @Override
    public String toString() {
        // Lists the int options first and the strings after, in an order that differs from the
        // declarations; this string is written by hand, so a new field must be added here too.
        return "MSDKLocalNotification{" +
                "type=" + type +
                ", actionType=" + actionType +
                ", iconType=" + iconType +
                ", lights=" + lights +
                ", ring=" + ring +
                ", vibrate=" + vibrate +
                ", styleID=" + styleID +
                ", builderID=" + builderID +
                ", content='" + content + '\'' +
                ", customContent='" + customContent + '\'' +
                ", activity='" + activity + '\'' +
                ", packageDownloadUrl='" + packageDownloadUrl + '\'' +
                ", packageName='" + packageName + '\'' +
                ", iconRes='" + iconRes + '\'' +
                ", date='" + date + '\'' +
                ", hour='" + hour + '\'' +
                ", intent='" + intent + '\'' +
                ", min='" + min + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", ringRaw='" + ringRaw + '\'' +
                ", smallIcon='" + smallIcon + '\'' +
                '}';
    }
}
