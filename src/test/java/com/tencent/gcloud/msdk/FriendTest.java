/*
 * Drives the game's MSDK adapter for QQ and WeChat sharing, messaging, friends, tools and web
 * pages, with both apps installed as fake packages. Outgoing requests are read from Robolectric's
 * started-activity queues. Answers are fed back as QQ activity results or as WeChat intents
 * delivered to WeChatAgentActivity. EvalCapture records the JavaScript sent to the game, and
 * results splits it into one piece per result object so each piece's method ID and return code can
 * be checked in order. Tests also cover input errors, a failed image download, an unknown channel,
 * and routing a WeChat answer to login after a failed request.
 */
package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.friend.MSDKFriend;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewActivity;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MsdkAdapter;
import org.cocos2dx.lib.EvalCapture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class FriendTest {
    private Activity game;
    private File image;

    @Before
    public void start() throws Exception {
        // Clears the static WeChat API object so each test builds its own instead of reusing one
        // made for an earlier test's activity.
        WeChatAgentActivity.mWXApi = null;
        // Registers both apps with the shadow package manager so the SDK treats QQ and WeChat as
        // installed.
        for (String pkg : new String[]{"com.tencent.mm", "com.tencent.mobileqq"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        image = new File(game.getFilesDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 80×60 PNG on disk, used for the local-image share and send cases.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Pops the next activity started on the application context, or null when none is left. WeChat
     * requests are read from here.
     */
    private static Intent nextRequest() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The WeChat app answers the last request through <package>.wxapi.WXEntryActivity. */
    private static void weChatAnswers(int type, int errCode, String... extras) {
        // The reply carries the command type and error code. The extras are read as key/value
        // pairs, so an odd count would throw.
        Intent reply = new Intent().setClassName("org.cocos2dx.javascript", "org.cocos2dx.javascript.wxapi.WXEntryActivity")
                .putExtra("_wxapi_command_type", type).putExtra("_wxapi_baseresp_errcode", errCode);
        for (int i = 0; i < extras.length; i += 2) {
            reply.putExtra(extras[i], extras[i + 1]);
        }
        // Launching WeChatAgentActivity with the reply is how the answer reaches the SDK, as the
        // WeChat app's own reply would.
        Robolectric.buildActivity(WeChatAgentActivity.class, reply).setup();
    }

    private void qqAnswers(int requestCode, int resultCode, Intent data) {
        // Pops the game's next for-result request, which must be QQ's with the given request code,
        // then returns the given result to that request.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", request.intent.getPackage());
        assertEquals(requestCode, request.requestCode);
        shadowOf(game).receiveResult(request.intent, resultCode, data);
    }

    private static String[] results(EvalCapture capture) throws InterruptedException {
        // Each result object ends with an assignment to a com_tencent_gcloud_msdk_api_ variable.
        // Splitting there puts the fields of result i in piece i. Every piece after the first then
        // starts with the handler call for the result before it.
        return capture.js().split("var com_tencent_gcloud_msdk_api_\\w+=jsObject_0;\n");
    }

    @Test
    public void qqShareSendAddFriendAndTheUnsupportedReachFriendHandler() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            MsdkAdapter.share("{\"type\":10001,\"title\":\"T\",\"link\":\"https://example.org/g\",\"extraJson\":\"{\\\"game_data\\\":\\\"r=1\\\"}\"}", "QQ");
            Intent share = shadowOf(game).peekNextStartedActivityForResult().intent;
            // The game_data value from extraJson is appended to the link as a gamedata query
            // parameter, URL-encoded, so "r=1" becomes "r%3D1".
            assertEquals("https://example.org/g?gamedata=r%3D1", share.getStringExtra("targetUrl"));
            // The share succeeds on QQ (request 10104, ret 0); this becomes r[0], method 211 with
            // retCode 0.
            qqAnswers(10104, Activity.RESULT_OK, new Intent().putExtra("ret", 0));
            MsdkAdapter.sendMessage("{\"type\":10002,\"imagePath\":\"" + image + "\"}", "QQ");
            assertEquals(image.getPath(), shadowOf(game).peekNextStartedActivityForResult().intent.getStringExtra("imageLocalUrl"));
            // A cancelled QQ send becomes r[1], method 212 with retCode 2.
            qqAnswers(10103, Activity.RESULT_CANCELED, null);
            MSDKFriendReqInfo friend = new MSDKFriendReqInfo("{\"user\":\"F1\"}");
            MSDKFriend.addFriend(friend, "QQ");
            // The friend's user field is passed to QQ as fopen_id. No answer is given, yet r[2]
            // reports method 214 with retCode 0.
            assertEquals("F1", shadowOf(game).getNextStartedActivityForResult().intent.getStringExtra("fopen_id"));
            // Friend query and game-center send are not supported on QQ. Both answer retCode 7;
            // the game-center result (213) comes before the query result (215) in the captured JS.
            MSDKFriend.queryFriends(1, 10, true, "QQ");
            MSDKFriend.sendToGameCenter(friend, "QQ");
            String[] r = results(capture);
            assertTrue(r[0], r[0].contains("methodNameID=211;\njsObject_0.retCode=0;"));
            assertTrue(r[1], r[1].startsWith("MSDKFriendHandler.onFriendRetEvent(") && r[1].contains("methodNameID=212;\njsObject_0.retCode=2;"));
            assertTrue(r[2], r[2].contains("methodNameID=214;\njsObject_0.retCode=0;"));
            assertTrue(r[3], r[3].contains("methodNameID=213;\njsObject_0.retCode=7;"));
            assertTrue(r[4], r[4].startsWith("MSDKFriendHandler.onQueryFriendEvent(") && r[4].contains("methodNameID=215;\njsObject_0.retCode=7;"));
        }
    }

    @Test
    public void weChatSendAndShareGoToWeChatAndItsAnswersReachFriendHandler() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            // A text message to a user goes to WeChat with scene 3; the image share below uses
            // scene 1.
            MsdkAdapter.sendMessage("{\"type\":10000,\"desc\":\"hello\",\"user\":\"U1\"}", "WeChat");
            Intent text = nextRequest();
            assertEquals("com.tencent.mm", text.getPackage());
            assertEquals("hello", text.getStringExtra("_wxtextobject_text"));
            assertEquals(3, text.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            weChatAnswers(2, 0);
            MsdkAdapter.share("{\"type\":10002,\"imagePath\":\"" + image + "\"}", "WeChat");
            Intent picture = nextRequest();
            assertEquals(1, picture.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            assertNotNull(picture.getByteArrayExtra("_wximageobject_imageData"));
            assertNotNull(picture.getByteArrayExtra("_wxobject_thumbdata"));
            // WeChat's error code -2 maps to retCode 2, the same as a cancelled QQ request.
            weChatAnswers(2, -2);
            String[] r = results(capture);
            assertTrue(r[0], r[0].contains("methodNameID=212;\njsObject_0.retCode=0;"));
            assertTrue(r[1], r[1].startsWith("MSDKFriendHandler.onFriendRetEvent(") && r[1].contains("methodNameID=211;\njsObject_0.retCode=2;"));
        }
    }

    @Test
    public void aMissingFieldAFailedDownloadOrAnUnknownChannelGiveErrors() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket leaves a local port with no listener, so the image
        // download below fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (EvalCapture capture = new EvalCapture()) {
            // A WeChat text message with no desc fails before any request is made, with retCode 11
            // and a message naming the field.
            MsdkAdapter.sendMessage("{\"type\":10000,\"title\":\"no text\"}", "WeChat");
            MsdkAdapter.share("{\"type\":10002,\"imagePath\":\"http://127.0.0.1:" + closedPort + "/a.png\"}", "QQ");
            // Waits up to 2 s for the failed download's result, which carries thirdCode -2. The
            // main looper is idled each time so callbacks posted from the download run.
            for (int i = 0; i < 100 && !capture.js().contains("retCode=11;\njsObject_0.retMsg={};\njsObject_0.thirdCode=-2;"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Sharing a local image file that does not exist answers retCode -2.
            MsdkAdapter.share("{\"type\":10010,\"imagePath\":\"" + new File(game.getFilesDir(), "none.png") + "\"}", "WeChat");
            // An unknown channel answers retCode 7.
            MsdkAdapter.share("{\"type\":10000}", "Nowhere");
            String[] r = results(capture);
            assertTrue(r[0], r[0].contains("methodNameID=212;\njsObject_0.retCode=11;") && r[0].contains("`info.desc must not empty`"));
            assertTrue(r[1], r[1].contains("methodNameID=211;\njsObject_0.retCode=11;\njsObject_0.retMsg={};\njsObject_0.thirdCode=-2;"));
            assertTrue(r[2], r[2].contains("methodNameID=211;\njsObject_0.retCode=-2;"));
            assertTrue(r[3], r[3].contains("methodNameID=211;\njsObject_0.retCode=7;"));
        }
        // None of these errors started an activity on the application context.
        assertNull(nextRequest());
    }

    @Test
    public void aWeChatFriendRequestThatFailedDoesNotKeepALoginFromItsAnswer() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            // This send has no desc, so it fails without reaching WeChat. The type-1 answer below
            // must therefore be taken as the login's answer.
            MsdkAdapter.sendMessage("{\"type\":10000}", "WeChat");
            MsdkAdapter.login("WeChat", "", "", "");
            weChatAnswers(1, 0, "_wxapi_sendauth_resp_code", "C1", "_wxapi_sendauth_resp_openid", "WX1");
            String js = capture.js();
            // The captured JS must end with the login callback carrying WX1's open ID.
            assertTrue(js, js.contains(".openID=`WX1`;\n") && js.endsWith("loginHandler.onLoginRetNotify(com_tencent_gcloud_msdk_api_login_MSDKLoginRet)\n"));
        }
    }

    @Test
    public void toolsAnswerFromTheLoginThePackageManagerAndAViewIntent() {
        MsdkAdapter.login("WeChat", "", "", "");
        // Discards the WeChat auth request; the reply is built directly.
        nextRequest();
        weChatAnswers(1, 0, "_wxapi_sendauth_resp_code", "C1", "_wxapi_sendauth_resp_openid", "WX1");
        assertEquals("WX1", MSDKTools.getLoginChannelOpenID("WeChat"));
        // Only the WeChat login has happened, so the QQ open ID is empty.
        assertEquals("", MSDKTools.getLoginChannelOpenID("QQ"));
        assertTrue(MSDKTools.isAppInstalled("com.tencent.mm"));
        assertFalse(MSDKTools.isAppInstalled("com.example.none"));
        MSDKTools.openDeepLink("https://example.org/d?x=1");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/d?x=1", view.getDataString());
    }

    @Test
    public void openUrlUsesTheBrowserOrTheAppsWebView() {
        // The space in the query is encoded as %20 before the browser intent is sent.
        MSDKPlatform.WebView.openUrl("https://example.org/a?q=x y", 1, false, true, "", true);
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/a?q=x%20y", browser.getDataString());
        // With these arguments the page opens in the app's own web view activity instead of the
        // browser.
        MSDKPlatform.WebView.openUrl("https://example.org/terms", 3, true, false, "", false);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(MSDKWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The activity is built from the intent it was sent with. Its WebView is the first child
        // of the content frame.
        MSDKWebViewActivity activity = Robolectric.buildActivity(MSDKWebViewActivity.class, page).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/terms", shadowOf(webView).getLastLoadedUrl());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
