/*
 * Holds the singleton report sender. init stores the openid and appid stamped on every report;
 * until it runs, both are empty strings. report2Tdm wraps a result map in a JSON body and posts it
 * through HttpUtil, while upload2Tdm streams a file over its own connection. Both return ErrorCode
 * keys instead of throwing.
 */
package com.tencent.gcloud.transceivertool.report;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.util.HttpUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Sends task results to the TDM report server (HTTPS POST of a JSON object) and log archives to
 * the upload URL a task names (HTTPS PUT of the file with the task's auth code).
 */
public class ReportBase {
    private static final String REPORT_URL = "https://report.transceiver.example/report";
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final ReportBase INSTANCE = new ReportBase();

    private String openid = "";
    private String appid = "";

    private ReportBase() {}

    public static ReportBase getInstance() {
        return INSTANCE;
    }

    public void init(String openid, String appid) {
        this.openid = openid;
        this.appid = appid;
    }

    /** @return an ErrorCode key: SUCCESS once the server took the report */
    public int report2Tdm(String type, HashMap<String, String> result) {
        try {
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("openid", openid);
            body.put("appid", appid);
            body.put("version", ConfigConsts.VERSION);
            // The result map becomes the nested data object, and its values are sent as strings.
            body.put("data", new JSONObject(result));
            HttpUtil httpUtil = new HttpUtil();
            // Both timeouts are raised to the HTTPS limit of 10 s, up from HttpUtil's 5 s default.
            httpUtil.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
            httpUtil.setmReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            // post returns null on a non-2xx answer or on any I/O failure, so both count as no
            // answer here.
            if (httpUtil.post(REPORT_URL, body.toString()) == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "[ReportBase.report2Tdm] no answer for " + type);
                return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            }
            LogUtil.i(ConfigConsts.LOG_TAG, "[ReportBase.report2Tdm] reported " + body);
            return ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[ReportBase.report2Tdm] " + e);
            return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }
    }

    /**
     * Uploads the file to url/destName.
     * @return SUCCESS, ERROR_HTTP_RESP_NULL when no answer came, ERROR_AUTH_DECRYPT when refused
     */
    public int upload2Tdm(String zipPath, String destName, String url, String authCode) {
        HttpURLConnection conn = null;
        try {
            // Joins with exactly one slash: "host/up" and "host/up/" with "a.zip" both give
            // "host/up/a.zip".
            String target = url.endsWith("/") ? url + destName : url + "/" + destName;
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod("PUT");
            conn.setConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
            conn.setReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", authCode);
            conn.setRequestProperty("Content-Type", "application/zip");
            try (OutputStream out = conn.getOutputStream()) {
                // Streams the file as the request body; a missing file throws and ends as
                // ERROR_HTTP_RESP_NULL.
                Files.copy(new File(zipPath).toPath(), out);
            }
            int code = conn.getResponseCode();
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[ReportBase.upload2Tdm] %s answered %d", target, code));
            // Any non-2xx status, such as 403 or 500, maps to ERROR_AUTH_DECRYPT.
            return code >= 200 && code <= 299 ? ErrorCode.SUCCESS.getKey() : ErrorCode.ERROR_AUTH_DECRYPT.getKey();
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[ReportBase.upload2Tdm] " + e);
            // Bad URLs, connection failures and file errors all end here with the same code.
            return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (conn != null) {
                // Runs on every path, including failures after the connection opened.
                conn.disconnect();
            }
        }
    }
}
