/*
 * Logs in on the "QQ" channel by handing the activity a result intent, then converts URLs to short
 * form, with the tools observer collecting each result. It fetches the short URLs without
 * following redirects, sends Prajna reports, and opens the Prajna page, then fetches the URL the
 * web view loaded. The shared settle and step helpers come from NoticeGroupExample, and settle
 * runs after each call whose result arrives later.
 */
package com.tencent.gcloud.msdk;

import static com.tencent.gcloud.msdk.NoticeGroupExample.settle;
import static com.tencent.gcloud.msdk.NoticeGroupExample.step;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewActivity;
import com.tencent.gcloud.msdk.tools.IT;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MsdkAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.backend.BackendServer;

/**
 * Does the game's Java part for the tools against the backend stand-in, after a QQ login: short
 * URLs to the tools observer (each fetched), Prajna reports and the Prajna page in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsExample {

    /**
     * Redirects are off so the response code and Location header of the short URL itself are
     * visible; the request is only sent when getResponseCode or getInputStream is called.
     */
    static HttpURLConnection fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        try (BackendServer backend = new BackendServer(URI.create(IT.getConfig("MSDK_BACKEND_URL", "")).getPort())) {
            step("log in with QQ");
            MsdkAdapter.login("QQ", "", "", "");
            Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
            shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("openid", "QQOPENID1")
                    .putExtra("access_token", "T1").putExtra("pay_token", "P1").putExtra("expires_in", "7776000"));
            settle();

            step("short URLs of two long URLs and of an empty one, to the tools observer");
            String[] shortUrl = new String[2];
            MSDKTools.setToolsObserver(ret -> {
                System.out.println("[game] tools result retCode=" + ret.retCode + " " + ret);
                // The first URL goes to slot 0 and any later one to slot 1, so a third result
                // would overwrite slot 1.
                shortUrl[shortUrl[0] == null ? 0 : 1] = ret.url;
            });
            System.out.println("convertShortUrl: " + MSDKTools.convertShortUrl("https://example.org/event/spring?ref=game&lang=en", ""));
            settle();
            System.out.println("convertShortUrl: " + MSDKTools.convertShortUrl("https://example.org/shop/item/42", "{}"));
            settle();
            // No settle follows the empty-URL call, so the loop below reads only what the first
            // two conversions stored; a slot still null makes new URL throw MalformedURLException.
            System.out.println("convertShortUrl(\"\"): " + MSDKTools.convertShortUrl("", ""));
            for (String url : shortUrl) {
                HttpURLConnection connection = fetch(url);
                System.out.println("GET " + url + " -> " + connection.getResponseCode() + " " + connection.getHeaderField("Location"));
            }

            step("two Prajna reports and a malformed one");
            System.out.println("reportPrajna: " + MSDKTools.reportPrajna("{\"scene\":\"battle\",\"fps\":24}"));
            System.out.println("reportPrajna: " + MSDKTools.reportPrajna("{\"scene\":\"lobby\",\"lag_ms\":310}"));
            // The JSON is cut off after "scene": so the report call gets input it cannot parse.
            System.out.println("reportPrajna(malformed): " + MSDKTools.reportPrajna("{\"scene\":"));
            settle();

            step("the Prajna page in the app's web view");
            System.out.println("openPrajnaWebView: " + MSDKTools.openPrajnaWebView("{\"scene\":\"battle\",\"fps\":24}"));
            // Takes the intent openPrajnaWebView started and builds MSDKWebViewActivity from it,
            // so the page loads as it would in the app.
            Intent view = shadowOf(game).getNextStartedActivity();
            ViewGroup content = Robolectric.buildActivity(MSDKWebViewActivity.class, view).setup().get()
                    .findViewById(android.R.id.content);
            // Casts the first child of the content view to WebView, which throws
            // ClassCastException if the layout puts anything else first; the shadow reports the
            // last URL loadUrl received.
            String loaded = shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
            System.out.println(view.getComponent().getClassName() + " loaded " + loaded);
            // The stream is closed by try-with-resources; readAllBytes needs Java 9 or later.
            try (InputStream in = fetch(loaded).getInputStream()) {
                System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
