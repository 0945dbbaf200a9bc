/*
 * Drives sharing and message sending to QQ and WeChat. Each request goes through js(), which also
 * waits for downloads and main-thread work. The answer then comes back through qqAnswers() or
 * weChatAnswers(), so requests and answers must alternate. Both apps are installed and WeChat
 * login is done first. The QQ cases come next, followed by a table of WeChat requests answered in
 * order. The run ends with the tools and with URLs opened in the browser and in the app's web
 * view.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.LoginExample.drain;
import static org.cocos2dx.javascript.LoginExample.engine;
import static org.cocos2dx.javascript.LoginExample.qqAnswers;
import static org.cocos2dx.javascript.LoginExample.step;
import static org.cocos2dx.javascript.WeChatExample.authReply;
import static org.cocos2dx.javascript.WeChatExample.installWeChat;
import static org.cocos2dx.javascript.WeChatExample.weChatAnswers;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.a.a.g.c;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.friend.MSDKFriend;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewActivity;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewReqInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Does the hosts' part for share and send: the QQ and WeChat apps installed, answering the
 * requests the game sends them (ok or cancel); an image file and a loopback web server with an
 * image; then the tools and the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    /**
     * The reply Bundle for a WeChat send request; errCode 0 is used for ok and -2 for a cancel in
     * the table below.
     */
    static Bundle wxReply(int errCode) {
        Bundle b = new Bundle();
        b.putInt(c.KEY_TYPE, c.TYPE_SEND_MESSAGE);
        b.putInt("_wxapi_baseresp_errcode", errCode);
        return b;
    }

    /** Runs a call as the engine would, then lets the main thread and any download finish. */
    static void js(Runnable call) throws InterruptedException {
        engine(call);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        drain();
    }

    /** The app's web view started with this Intent, and the URL it loaded. */
    static String loadedUrl(Intent intent) {
        ViewGroup content = Robolectric.buildActivity(MSDKWebViewActivity.class, intent).setup().get()
                .findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        step("start AppActivity, QQ and WeChat installed, an image file and a web server with it");
        // Uses the same install helper and version number as WeChatExample.
        installWeChat(0x25030200);
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Only the package name is set, which is enough for the package manager to report QQ as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        Activity game = app.get();
        Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(30, 144, 255));
        File image = new File(game.getFilesDir(), "share.png");
        try (OutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same bitmap is compressed again into memory so the HTTP handler can serve the bytes
        // without reading the file.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Binds to port 0 so the system picks a free port; a backlog of 0 leaves the queue length
        // to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/share.png", ex -> {
            // The declared length equals png.size(), so the body is sent with a fixed length and
            // closing the exchange ends the response.
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        String imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/share.png";
        System.out.println("image " + image + " (" + image.length() + " bytes), served at " + imageUrl);

        step("WeChat login first, so requests carry the open id");
        engine(() -> MsdkAdapter.login("WeChat", "", "", ""));
        weChatAnswers(authReply(0, "0a1B2c3D4e", "oWxSHARE000000000000000001"));

        step("QQ: share a link to QZone, QQ answers ok");
        js(() -> MsdkAdapter.share("{\"type\":10001,\"title\":\"Play\",\"desc\":\"Come\",\"link\":\"https://example.org/game\","
                + "\"thumbPath\":\"" + imageUrl + "\",\"extraJson\":\"{\\\"game_data\\\":\\\"room=7\\\"}\"}", "QQ"));
        // One reply Intent with ret 0 is reused for both QQ answers marked ok.
        Intent ok = new Intent().putExtra("ret", 0);
        qqAnswers(game, Activity.RESULT_OK, ok);

        step("QQ: send the image file to a friend, the user cancels");
        js(() -> MsdkAdapter.sendMessage("{\"type\":10002,\"title\":\"Pic\",\"imagePath\":\"" + image + "\"}", "QQ"));
        qqAnswers(game, Activity.RESULT_CANCELED, null);

        step("QQ: share the web image to QZone (downloaded, saved), QQ answers ok");
        // The imagePath is the local server's URL, so the share waits on the download that js()
        // gives time for.
        js(() -> MsdkAdapter.share("{\"type\":10002,\"imagePath\":\"" + imageUrl + "\"}", "QQ"));
        qqAnswers(game, Activity.RESULT_OK, ok);

        step("QQ: add friend, query friends, game centre");
        MSDKFriendReqInfo friend = new MSDKFriendReqInfo("{\"user\":\"F00D\",\"title\":\"mate\",\"desc\":\"hi\"}");
        js(() -> MSDKFriend.addFriend(friend, "QQ"));
        // addFriend is not answered; its request is read here so the next qqAnswers() does not
        // pick it up.
        System.out.println("QQ app got: " + shadowOf(game).getNextStartedActivityForResult().intent.getExtras());
        js(() -> MSDKFriend.queryFriends(1, 10, true, "QQ"));
        js(() -> MSDKFriend.sendToGameCenter(friend, "QQ"));

        // Each row holds the step title, the MsdkAdapter method, the request JSON and the errCode
        // WeChat answers with.
        String[][] weChat = {
                {"send text, ok", "sendMessage", "{\"type\":10000,\"desc\":\"Hello from the game\"}", "0"},
                {"share a web page, ok", "share", "{\"type\":10001,\"title\":\"Play\",\"desc\":\"Come\",\"link\":\"https://example.org/game\",\"thumbPath\":\"" + image + "\"}", "0"},
                {"share the image file, cancel", "share", "{\"type\":10002,\"imagePath\":\"" + image + "\"}", "-2"},
                {"send music to a user, ok", "sendMessage", "{\"type\":10004,\"user\":\"oWxFRIEND\",\"title\":\"Song\",\"link\":\"https://example.org/song\",\"mediaPath\":\"https://example.org/song.mp3\",\"imagePath\":\"" + imageUrl + "\"}", "0"},
                {"share a video, ok", "share", "{\"type\":10005,\"title\":\"Clip\",\"link\":\"https://example.org/clip\",\"mediaPath\":\"https://example.org/clip.mp4\"}", "0"},
                {"send app data, ok", "sendMessage", "{\"type\":10003,\"title\":\"Join\",\"link\":\"https://example.org/join\",\"extraJson\":\"{\\\"game_data\\\":\\\"room=7\\\"}\"}", "0"},
                {"send a mini program, ok", "sendMessage", "{\"type\":10006,\"title\":\"Mini\",\"link\":\"https://example.org/mini\",\"mediaPath\":\"pages/index\",\"thumbPath\":\"" + image + "\",\"extraJson\":\"{\\\"weapp_id\\\":\\\"gh_0123456789ab\\\",\\\"mini_program_type\\\":2}\"}", "0"},
                {"launch a mini program, ok", "sendMessage", "{\"type\":10007,\"mediaPath\":\"pages/index\",\"extraJson\":\"{\\\"weapp_id\\\":\\\"gh_0123456789ab\\\"}\"}", "0"},
                {"open a business view, ok", "sendMessage", "{\"type\":10009,\"extraJson\":\"{\\\"business_type\\\":\\\"gift\\\",\\\"query\\\":\\\"a=1\\\"}\"}", "0"},
        };
        for (String[] request : weChat) {
            step("WeChat: " + request[0]);
            // The lambda captures this row; share goes to MsdkAdapter.share and anything else to
            // sendMessage.
            js(() -> {
                if (request[1].equals("share")) {
                    MsdkAdapter.share(request[2], "WeChat");
                } else {
                    MsdkAdapter.sendMessage(request[2], "WeChat");
                }
            });
            weChatAnswers(wxReply(Integer.parseInt(request[3])));
        }

        step("WeChat: share the image to Moments through the web page");
        js(() -> MsdkAdapter.share("{\"type\":10010,\"imagePath\":\"" + image + "\",\"extraJson\":\"{\\\"gameextra\\\":\\\"lv 3&x\\\"}\"}", "WeChat"));
        // Type 10010 opens a web page inside the app instead of sending to WeChat, so its Intent
        // is read from the game activity and no WeChat answer follows.
        Intent page = shadowOf(game).getNextStartedActivity();
        System.out.println("opened " + page + " " + page.getData());
        System.out.println("web view loaded " + loadedUrl(page));

        step("WeChat: send text without desc (the plug-in's argument error)");
        // No WeChat answer is read after this call, because the step is meant to show the
        // plug-in's argument error.
        js(() -> MsdkAdapter.sendMessage("{\"type\":10000,\"title\":\"no text\"}", "WeChat"));

        step("tools");
        // The quotes make an empty QQ open id visible in the output.
        System.out.println("getLoginChannelOpenID(WeChat) = " + MSDKTools.getLoginChannelOpenID("WeChat")
                + ", (QQ) = '" + MSDKTools.getLoginChannelOpenID("QQ") + "'");
        System.out.println("isAppInstalled(com.tencent.mm) = " + MSDKTools.isAppInstalled("com.tencent.mm")
                + ", (com.example.none) = " + MSDKTools.isAppInstalled("com.example.none"));
        MSDKTools.openDeepLink("https://example.org/deep?x=1");
        System.out.println("openDeepLink started " + shadowOf(game).getNextStartedActivity());

        step("open a URL in the browser and in the app's web view");
        MSDKPlatform.WebView.openUrl("https://example.org/news?id=3", MSDKWebViewReqInfo.WEBVIEW_SCREEN_DEFAULT, false, true, "", true);
        // The browser Intent is read before the second openUrl, because getNextStartedActivity
        // returns the started Intents in order.
        System.out.println("browser: " + shadowOf(game).getNextStartedActivity());
        MSDKPlatform.WebView.openUrl("https://example.org/terms", MSDKWebViewReqInfo.WEBVIEW_SCREEN_LANDSCAPE, true, false, "", false);
        Intent view = shadowOf(game).getNextStartedActivity();
        System.out.println("web view: " + view + " extras " + view.getExtras());
        System.out.println("web view loaded " + loadedUrl(view));
        // A delay of 0 stops the image server at once.
        server.stop(0);
    }
}
