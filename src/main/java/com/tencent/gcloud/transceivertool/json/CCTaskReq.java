package com.tencent.gcloud.transceivertool.json;

import org.json.JSONException;
import org.json.JSONObject;

/** The body that asks the cloud-config server for the device's task list. */
public class CCTaskReq {
    private final String openid;
    private final String version;
    private final String netprottype;
    private final String netaccesstype;
    private final String appid;

    public CCTaskReq(String openid, String version, String netprottype, String netaccesstype, String appid) {
        this.openid = openid;
        this.version = version;
        this.netprottype = netprottype;
        this.netaccesstype = netaccesstype;
        this.appid = appid;
    }

    /** @return the request as a JSON string, or null if it can't be built */
    public String generatePostParam() {
        try {
            JSONObject json = new JSONObject();
            json.put("openid", openid);
            json.put("appid", appid);
            json.put("version", version);
            json.put("netprottype", netprottype);
            json.put("netaccesstype", netaccesstype);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
