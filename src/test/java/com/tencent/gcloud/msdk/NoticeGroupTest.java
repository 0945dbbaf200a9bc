/*
 * Exercises notices, group (union) calls, short links and report pages against a BackendServer.
 * The server listens on the port taken from the URI built from the MSDK_BACKEND_URL lookup. Group
 * results land in the results list through the observer set in start, and notice results arrive as
 * JavaScript captured by EvalCapture. Both come back asynchronously, so awaitJs and awaitGroupRet
 * poll while idling the main looper. Replies from the WeChat app are simulated by building
 * WeChatAgentActivity from an intent naming the app's WXEntryActivity.
 */
package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.a.a.g.c;
import com.tencent.gcloud.msdk.api.group.MSDKGroup;
import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKGroupRet;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.api.tools.MSDKToolsRet;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewActivity;
import com.tencent.gcloud.msdk.tools.IT;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MsdkAdapter;
import org.cocos2dx.lib.EvalCapture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeGroupTest {
    private ActivityController<AppActivity> app;
    private BackendServer backend;
    private final List<MSDKGroupRet> results = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Resets the static mWXApi so a value left by an earlier test in the same JVM does not
        // carry over.
        WeChatAgentActivity.mWXApi = null;
        app = Robolectric.buildActivity(AppActivity.class).setup();
        backend = new BackendServer(URI.create(IT.getConfig("MSDK_BACKEND_URL", "")).getPort());
        // Every group result is appended here in arrival order; awaitGroupRet indexes this list by
        // call count.
        MSDKGroup.setGroupObserver(results::add);
    }

    @After
    public void stop() {
        // Closing the backend frees its port for the next test's server.
        backend.close();
    }

    /**
     * Polls up to 200 times at 20 ms (about 4 s), idling the main looper so posted callbacks run.
     * It stops once splitting on "onLoadNoticeData(" gives more than `calls` pieces; with calls=1
     * it stops at 2 pieces. It returns whatever was captured even on timeout, so the caller's
     * assertion message shows the text.
     */
    private static String awaitJs(EvalCapture capture, int calls) throws InterruptedException {
        String js = "";
        for (int i = 0; i < 200 && js.split("MSDKNoticeHandler.onLoadNoticeData\\(").length <= calls; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            js = capture.js();
        }
        return js;
    }

    /**
     * Same polling, waiting until the observer list reaches count entries. It asserts the exact
     * count, so a missing or extra result fails here, and returns the count-th result (1-based).
     */
    private MSDKGroupRet awaitGroupRet(int count) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
        return results.get(count - 1);
    }

    /**
     * Fixed name "Owls", zone "1" and role "r1"; tests vary only the ID, and passing null hits the
     * argument check.
     */
    private static MSDKUnionInfo union(String unionID) {
        MSDKUnionInfo union = new MSDKUnionInfo();
        union.unionID = unionID;
        union.unionName = "Owls";
        union.zoneID = "1";
        union.roleID = "r1";
        return union;
    }

    @Test
    public void noticesFromJavaScriptAreFilteredByGroupLanguageAndRegion() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            // Asks for "shop" notices in English for region 1; the backend's data must yield
            // notice 4 and not notice 5 under these filters.
            MsdkAdapter.LoadNoticeData("shop", "en", 1, "", "");
            String js = awaitJs(capture, 1);
            assertTrue(js, js.contains("jsObject_1.noticeID=4;\n") && !js.contains("noticeID=5;")
                    && js.contains("jsObject_2.noticeTitle=`Shop sale`;\n") && js.contains("jsObject_0.retCode=0;\n")
                    && js.endsWith("MSDKNoticeHandler.onLoadNoticeData(com_tencent_gcloud_msdk_api_notice_MSDKNoticeRet)\n"));
        }
    }

    @Test
    public void qqGroupCallsAreKeptByTheBackend() throws Exception {
        // Logs in through "QQ" first so the group calls run for a logged-in user.
        MsdkAdapter.login("QQ", "", "", "");
        Intent request = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        shadowOf(app.get()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("openid", "O1")
                .putExtra("access_token", "T1").putExtra("pay_token", "P1").putExtra("expires_in", "60"));
        // Each group call yields one observer result, so the counts passed to awaitGroupRet track
        // the calls. They run create 1, state 2, relation 3, unbind 4, state 5 and second unbind
        // 6.
        MSDKGroup.createGroup(union("U1"), "QQ", "");
        MSDKGroupRet created = awaitGroupRet(1);
        assertEquals(311, created.methodNameID);
        assertEquals(0, created.retCode);
        MSDKGroupInfo group = created.groupList.get(0);
        assertEquals("Owls", group.groupName);
        // After creation the union is bound: status 1, with the same group ID returned.
        MSDKGroup.getGroupState(union("U1"), "QQ", "");
        MSDKGroupRet state = awaitGroupRet(2);
        assertEquals(1, state.status);
        assertEquals(group.groupID, state.groupList.get(0).groupID);
        MSDKGroup.getGroupRelation(union("U1"), group, "QQ", "");
        assertEquals(1, awaitGroupRet(3).status);
        // The unbind result (the 4th) is not inspected; the state query after it must show status
        // 0.
        MSDKGroup.unbindGroup(union("U1"), "QQ", "");
        MSDKGroup.getGroupState(union("U1"), "QQ", "");
        assertEquals(0, awaitGroupRet(5).status);
        // A second unbind is refused by the backend and comes back with retCode 9999 and thirdCode
        // 404.
        MSDKGroup.unbindGroup(union("U1"), "QQ", "");
        MSDKGroupRet refused = awaitGroupRet(6);
        assertEquals(9999, refused.retCode);
        assertEquals(404, refused.thirdCode);
    }

    @Test
    public void argumentErrorsAndAnUnknownChannelAnswerAtOnceAndABackendGoneIsReported() throws Exception {
        // These five calls answer synchronously, because results holds all five right after the
        // calls, with no polling. A null union ID and an empty group info give 11, and the unknown
        // channel gives 7. The WeChat calls without an app ID give 17.
        MSDKGroup.createGroup(union(null), "QQ", "");
        MSDKGroup.joinGroup(union("U1"), new MSDKGroupInfo(), "QQ", "");
        MSDKGroup.getGroupList("Nowhere", "");
        MSDKUnionInfo union = union("U1");
        union.roleName = "Archer";
        WeChatLoginTest.withoutWeChatAppId(() -> {
            MSDKGroup.createGroup(union, "WeChat", "");
            MSDKGroup.joinGroup(union, new MSDKGroupInfo(), "WeChat", "");
        });
        assertEquals(5, results.size());
        assertEquals("311/11 315/11 313/7 311/17 315/17", results.get(0).methodNameID + "/" + results.get(0).retCode + " "
                + results.get(1).methodNameID + "/" + results.get(1).retCode + " "
                + results.get(2).methodNameID + "/" + results.get(2).retCode + " "
                + results.get(3).methodNameID + "/" + results.get(3).retCode + " "
                + results.get(4).methodNameID + "/" + results.get(4).retCode);
        // With the backend closed the notice request fails, reported as retCode 9999 with
        // thirdCode -1.
        backend.close();
        try (EvalCapture capture = new EvalCapture()) {
            MsdkAdapter.LoadNoticeData("shop", "en", 1, "", "");
            String js = awaitJs(capture, 1);
            assertTrue(js, js.contains("jsObject_0.retCode=9999;\n") && js.contains("jsObject_0.thirdCode=-1;\n"));
        }
    }

    /**
     * Pops the next activity started from the application and checks that it targets
     * c.WECHAT_PACKAGE. It then answers by building WeChatAgentActivity from an intent naming the
     * app's own ".wxapi.WXEntryActivity", carrying the type and error code.
     */
    private void weChatAnswers(int type, int errCode) {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(c.WECHAT_PACKAGE, request.getPackage());
        Bundle answer = new Bundle();
        answer.putInt(c.KEY_TYPE, type);
        answer.putInt("_wxapi_baseresp_errcode", errCode);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Robolectric.buildActivity(WeChatAgentActivity.class,
                new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity").putExtras(answer)).setup();
    }

    @Test
    public void weChatChatRoomRequestsAreAnsweredThroughWeChatAndTheCreatedRoomIsKnownToTheBackend() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = c.WECHAT_PACKAGE;
        // Registering the package in the shadow PackageManager makes the app count as installed
        // for the WeChat group calls.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        MSDKUnionInfo union = union("U1");
        union.roleName = "Archer";
        MSDKGroup.createGroup(union, "WeChat", "");
        // Create answered with errCode 0 gives 311/0, and join answered with -4 gives 315/26. Bind
        // gets no simulated reply; its result, 312/7, is already in the list.
        weChatAnswers(c.TYPE_CREATE_CHATROOM, 0);
        MSDKGroup.joinGroup(union, new MSDKGroupInfo(), "WeChat", "");
        weChatAnswers(c.TYPE_JOIN_CHATROOM, -4);
        MSDKGroup.bindGroup(union, new MSDKGroupInfo(), "WeChat", "");
        assertEquals("311/0 315/26 312/7", results.get(0).methodNameID + "/" + results.get(0).retCode + " "
                + results.get(1).methodNameID + "/" + results.get(1).retCode + " "
                + results.get(2).methodNameID + "/" + results.get(2).retCode);
        MSDKGroup.getGroupState(union, "WeChat", "");
        // The fourth result: the chat room created above is known to the backend, bound, under the
        // name "Owls".
        MSDKGroupRet state = awaitGroupRet(4);
        assertEquals(1, state.status);
        assertEquals("Owls", state.groupList.get(0).groupName);
    }

    @Test
    public void shortUrlReachesTheToolsObserverAndLeadsBackToTheLongUrl() throws Exception {
        List<MSDKToolsRet> answers = new ArrayList<>();
        MSDKTools.setToolsObserver(answers::add);
        // An empty URL is refused at once; a real one is accepted, and its answer arrives later
        // through the tools observer.
        assertFalse(MSDKTools.convertShortUrl("", ""));
        assertTrue(MSDKTools.convertShortUrl("https://example.org/event?id=7", ""));
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, answers.get(0).retCode);
        // Redirects are not followed so the test can read the short link's own answer: a 302 whose
        // Location is the original long URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(answers.get(0).url).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        assertEquals("https://example.org/event?id=7", connection.getHeaderField("Location"));
    }

    @Test
    public void prajnaReportIsKeptByTheBackendAndShownOnThePageInTheWebView() throws Exception {
        // Truncated JSON is rejected, and valid JSON is accepted.
        assertFalse(MSDKTools.reportPrajna("{\"scene\":"));
        assertTrue(MSDKTools.reportPrajna("{\"scene\":\"battle\"}"));
        assertTrue(MSDKTools.openPrajnaWebView("{\"scene\":\"lobby\"}"));
        // The web view is started as MSDKWebViewActivity, and its data URI is the page to load.
        Intent view = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(MSDKWebViewActivity.class.getName(), view.getComponent().getClassName());
        String page = "";
        // Fetches the page up to 200 times, 20 ms apart, until it lists a report. The battle
        // report must appear with empty channel and openID fields added, beside the lobby scene.
        for (int i = 0; i < 200 && !page.contains("<li>"); i++) {
            Thread.sleep(20);
            try (InputStream in = new URL(view.getData().toString()).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(page, page.contains("\"scene\": \"lobby\""));
        assertTrue(page, page.contains("<li>{\"scene\":\"battle\",\"channel\":\"\",\"openID\":\"\"}</li>"));
    }
}
