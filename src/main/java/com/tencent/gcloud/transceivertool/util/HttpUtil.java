/*
 * Sends one request per call on a fresh HttpURLConnection and returns the answer body as UTF-8
 * text. get and post both go through request, and a non-null body turns on output and is sent as
 * JSON. The timeouts belong to each instance, so callers set them before the call. Any non-2xx
 * status or exception is logged and yields null, so callers can't tell the causes apart.
 */
package com.tencent.gcloud.transceivertool.util;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A small HTTP(S) client: the body of a 2xx answer, or null on any failure. */
public class HttpUtil {
    /**
     * Defaults of 5000 ms each, the unit HttpURLConnection expects.
     */
    private int mConnectTimeout = ConfigConsts.MAX_HTTPTIME;
    private int mReadTimeout = ConfigConsts.MAX_HTTPTIME;

    public void setmConnectTimeout(int mConnectTimeout) {
        this.mConnectTimeout = mConnectTimeout;
    }

    public void setmReadTimeout(int mReadTimeout) {
        this.mReadTimeout = mReadTimeout;
    }

    public String get(String url) {
        return request("GET", url, null);
    }

    public String post(String url, String body) {
        return request("POST", url, body);
    }

    private String request(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            // get passes null here, so no body is written and the method stays GET.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // The body of a failed answer is never read; a 404, for example, returns null at once.
            if (code < 200 || code > 299) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[HttpUtil.%s] %s answered %d", method, url, code));
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    bytes.write(buf, 0, len);
                }
            }
            // A 2xx answer with no body gives "", not null.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("[HttpUtil.%s] %s failed: %s", method, url, e));
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
