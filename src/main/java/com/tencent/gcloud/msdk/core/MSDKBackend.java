/*
 * Each post reads the URL from the config on the calling thread, then queues the exchange on one
 * daemon worker thread, so requests run one at a time in the order posted. The worker sends the
 * JSON as a UTF-8 POST body and parses the reply as JSON. On any exception it builds an error
 * answer instead. Either way the callback is posted to the main looper, so each post leads to one
 * onAnswer call on the main thread.
 */
package com.tencent.gcloud.msdk.core;

import android.os.Handler;
import android.os.Looper;

import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * The platform's backend (notices, groups, accounts): each request is a JSON object POSTed to
 * MSDK_BACKEND_URL (assets/MSDKConfig.ini) + path, one after another on a worker thread. The JSON
 * answer, or RET_BACKEND_ERROR with thirdCode -1 when the backend can't be reached, goes to the
 * callback on the main thread.
 */
public class MSDKBackend {
    public static final int RET_BACKEND_ERROR = 9999;

    public interface Callback {
        void onAnswer(JSONObject answer);
    }

    /**
     * A single thread keeps requests in order; the thread is a daemon so it does not keep the VM
     * alive.
     */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MSDKBackend");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void post(final String path, final JSONObject request, final String seqID, final Callback callback) {
        // With MSDK_BACKEND_URL missing, the URL is just the path, e.g. "/notice/load"; new URL
        // rejects that and the caller gets the RET_BACKEND_ERROR answer.
        final String url = IT.getConfig("MSDK_BACKEND_URL", "") + path;
        MSDKLog.d("[ " + seqID + " ] backend request " + url + " : " + request);
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    // A connect failure, a timeout, a non-200 status or a reply that is not a JSON
                    // object all land in the catch below.
                    answer = new JSONObject(exchange(url, request.toString()));
                } catch (Exception e) {
                    MSDKLog.e("[ " + seqID + " ] backend " + url + " error : " + e);
                    answer = new JSONObject();
                    try {
                        answer.put("retCode", RET_BACKEND_ERROR).put("retMsg", "backend error")
                                .put("thirdCode", -1).put("thirdMsg", String.valueOf(e));
                    } catch (Exception ignored) {
                        // put fails only for non-finite numbers
                    }
                }
                MSDKLog.d("[ " + seqID + " ] backend answer : " + answer);
                final JSONObject result = answer;
                // The answer is handed to the main thread so the callbacks can touch the UI;
                // `result` is a final copy because the lambda-like Runnable can't capture the
                // reassigned `answer`.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAnswer(result);
                    }
                });
            }
        });
    }

    private static String exchange(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect within 5 s and wait at most 10 s for data, so a silent server times out
            // instead of holding the single worker and every request queued behind it.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, other 2xx codes included, is treated as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks to the end of the stream, then decodes the whole body at
                // once, so a UTF-8 character split across two chunks stays whole.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, read);
                }
                return new String(answer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on both the success and the failure path, so each connection is released.
            connection.disconnect();
        }
    }
}
