/*
 * Builds the SDK's notice, push, local-notification, tools and web-view objects straight from JSON
 * strings and prints each one. The notice result is also passed through ObjectAdapter, which shows
 * the object the script side would receive. Each constructor is fed the JSON text alone, so what
 * gets printed is exactly what that constructor read from the keys given.
 */
package org.cocos2dx.javascript;

import com.tencent.gcloud.msdk.api.notice.MSDKNoticeRet;
import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;
import com.tencent.gcloud.msdk.api.push.MSDKPushRet;
import com.tencent.gcloud.msdk.api.tools.MSDKToolsRet;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewRet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reads notice, push, tools and web-view data from JSON as the SDK's callers hand it over, and
 * prints what each object holds (the notices also as the JavaScript object the game gets).
 */
@RunWith(RobolectricTestRunner.class)
public class JsonDataExample {
    @Test
    public void run() throws Exception {
        // The first notice fills every field, including two pictures and a text block. The second
        // gives only ID, group and title, so the print shows how a sparse entry comes out.
        MSDKNoticeRet notices = new MSDKNoticeRet("{\"methodNameID\":511,\"retCode\":0,\"retMsg\":\"ok\",\"reqID\":\"r-77\","
                + "\"noticeInfoList\":[{\"noticeID\":3,\"noticeType\":1,\"noticeGroup\":\"login\",\"beginTime\":1700000000,"
                + "\"endTime\":1800000000,\"order\":2,\"contentType\":2,\"language\":\"en\",\"webUrl\":\"\","
                + "\"textInfo\":{\"noticeTitle\":\"Maintenance\",\"noticeContent\":\"Servers restart at 02:00\"},"
                + "\"picUrlList\":[{\"noticePicUrl\":\"https://cdn.example.org/n3-h.png\",\"noticePicHashcode\":\"9f2c\",\"screenDir\":1},"
                + "{\"noticePicUrl\":\"https://cdn.example.org/n3-v.png\",\"noticePicHashcode\":\"41aa\",\"screenDir\":2}]},"
                + "{\"noticeID\":4,\"noticeGroup\":\"login\",\"textInfo\":{\"noticeTitle\":\"Event\"}}]}");
        System.out.println(notices + " retCode=" + notices.retCode + " retMsg=" + notices.retMsg);
        System.out.println("JavaScript: " + ObjectAdapter.GetInstance().convertToJsObject(notices));

        // notification is itself a JSON object held as a string, escaped once for JSON and once
        // for Java.
        System.out.println(new MSDKPushRet("{\"retCode\":0,\"type\":2,\"notification\":\"{\\\"title\\\":\\\"Gift\\\"}\"}"));
        // builderID 4294967297 is 2^32 + 1, beyond the int range, and hour is given as a string.
        System.out.println(new MSDKLocalNotification("{\"builderID\":4294967297,\"type\":1,\"title\":\"Energy full\",\"hour\":\"8\"}").toJSONObject());
        System.out.println(new MSDKToolsRet("{\"retCode\":0,\"url\":\"https://s.example.org/x1\"}"));
        System.out.println(new MSDKWebViewReqInfo("{\"url\":\"https://example.org\",\"screenType\":3,\"isBrowser\":true}"));
        // The JSON key is spelled networktype; the print reads back the networkType field.
        MSDKWebViewRet web = new MSDKWebViewRet("{\"retCode\":0,\"msgType\":100,\"msgJsonData\":\"{}\",\"embedProgress\":0.5,\"networktype\":2}");
        System.out.println(web + ", embedProgress=" + web.embedProgress + ", networkType=" + web.networkType);
        Thread.sleep(300);
    }
}
