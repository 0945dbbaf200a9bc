/*
 * Drives login flows through MsdkAdapter inside a Robolectric-built AppActivity and checks the
 * JavaScript text that EvalCapture collects. In that text each result is a run of assignments on
 * jsObject_N followed by a handler call. loginWithQQ starts a "QQ" login and answers its
 * activity-for-result request through qqAnswers. The tests then check that the stored login
 * survives an activity restart and is cleared by logout. They also check how a wake-up intent,
 * switchUser and a deep link reach JavaScript. The last test parses a notice result straight from
 * JSON, without the activity.
 */
package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.notice.MSDKNoticeInfo;
import com.tencent.gcloud.msdk.api.notice.MSDKNoticeRet;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MsdkAdapter;
import org.cocos2dx.lib.EvalCapture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MsdkLoginTest {
    /**
     * Rebuilt before each test; the restart test replaces it mid-test so later calls reach the new
     * activity.
     */
    private ActivityController<AppActivity> app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Pops the next activity-for-result the game started and checks that it targets
     * "com.tencent.mobileqq". It then feeds the given result code and reply back to that same
     * request, as the other app would. This fails if no such request was started first.
     */
    private void qqAnswers(int resultCode, Intent reply) {
        Intent request = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", request.getPackage());
        shadowOf(app.get()).receiveResult(request, resultCode, reply);
    }

    private void loginWithQQ() {
        // login must run first: it starts the request that qqAnswers consumes.
        MsdkAdapter.login("QQ", "", "", "");
        Intent reply = new Intent();
        reply.putExtra("openid", "OPENID1");
        reply.putExtra("access_token", "TOKEN1");
        reply.putExtra("pay_token", "PAY1");
        reply.putExtra("expires_in", "7776000");
        qqAnswers(Activity.RESULT_OK, reply);
    }

    @Test
    public void qqLoginReachesJavaScriptAndAutoLoginReadsItBackAfterRestart() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            loginWithQQ();
            // js() returns everything evaluated while this capture was open.
            String js = capture.js();
            assertTrue(js, js.contains(".openID=`OPENID1`;\n") && js.contains(".token=`TOKEN1`;\n")
                    && js.contains(".channel=`QQ`;\n") && js.contains("\"pay_token\":\"PAY1\""));
            // The handler call must be the last line, so all fields of the result object are
            // assigned before JavaScript is notified.
            assertTrue(js, js.endsWith("loginHandler.onLoginRetNotify(com_tencent_gcloud_msdk_api_login_MSDKLoginRet)\n"));
        }
        // The activity is torn down fully and a new one is built. A successful autoLogin (method
        // 114, retCode 0) then shows that the login was kept outside the activity instance.
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(AppActivity.class).setup();
        try (EvalCapture capture = new EvalCapture()) {
            MsdkAdapter.autoLogin();
            String js = capture.js();
            assertTrue(js, js.contains("jsObject_0.methodNameID=114;\njsObject_0.retCode=0;")
                    && js.contains(".openID=`OPENID1`;\n") && js.contains("loginHandler.onLoginRetNotify("));
        }
    }

    @Test
    public void logoutClearsTheLoginAndCancelOrUnknownChannelFail() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            loginWithQQ();
            // Drains the login output so the next capture starts with the logout.
            capture.js();
        }
        try (EvalCapture capture = new EvalCapture()) {
            MsdkAdapter.logout("QQ", "", false);
            MsdkAdapter.autoLogin();
            MsdkAdapter.login("QQ", "", "", "");
            qqAnswers(Activity.RESULT_CANCELED, null);
            MsdkAdapter.login("Nowhere", "", "", "");
            // The split is on each "var com_tencent_gcloud_msdk_api_X=jsObject_0;" line. Piece 0
            // holds the first result's fields, and each later piece starts with the previous
            // result's handler call. Example: results[1] starts with the logout's onBaseRetNotify
            // and then holds autoLogin's 114/1001 fields.
            String[] results = capture.js().split("var com_tencent_gcloud_msdk_api_\\w+=jsObject_0;\n");
            assertTrue(results[0], results[0].contains("methodNameID=117;\njsObject_0.retCode=0;")
                    && results[1].startsWith("loginHandler.onBaseRetNotify("));
            assertTrue(results[1], results[1].contains("methodNameID=114;\njsObject_0.retCode=1001;"));
            // A cancelled reply ends as login 111 with retCode 2; the unknown channel "Nowhere"
            // ends as 111 with retCode 7.
            assertTrue(results[2], results[2].contains("methodNameID=111;\njsObject_0.retCode=2;"));
            assertTrue(results[3], results[3].contains("methodNameID=111;\njsObject_0.retCode=7;"));
        }
    }

    @Test
    public void qqWakeUpGoesToBaseNotifyAndSwitchUserTakesItUp() throws Exception {
        // The wake-up intent is addressed to AppActivity and carries the "qq_m" platform and
        // tokens. It is delivered through newIntent after pause and stop, and reaches JavaScript
        // as method 119 through onBaseRetNotify, not the login handler.
        Intent wakeup = new Intent(app.get(), AppActivity.class);
        wakeup.putExtra("platform", "qq_m");
        wakeup.putExtra("openid", "WAKE1");
        wakeup.putExtra("atoken", "WTOKEN");
        wakeup.putExtra("ptoken", "WPAY");
        wakeup.putExtra("gamedata", "g");
        try (EvalCapture capture = new EvalCapture()) {
            app.pause().stop().newIntent(wakeup).restart().resume();
            String js = capture.js();
            assertTrue(js, js.contains(".openID=`WAKE1`;\n") && js.contains(".methodNameID=119;\n")
                    && js.contains("loginHandler.onBaseRetNotify("));
        }
        try (EvalCapture capture = new EvalCapture()) {
            // switchUser(true) then adopts the woken account and reports it as method 112 through
            // onLoginRetNotify.
            MsdkAdapter.switchUser(true);
            String js = capture.js();
            assertTrue(js, js.contains(".openID=`WAKE1`;\n") && js.contains(".token=`WTOKEN`;\n")
                    && js.contains(".methodNameID=112;\n") && js.contains("loginHandler.onLoginRetNotify("));
        }
        // Once the woken account has been taken up, another switch returns false, and the stored
        // login stays WAKE1.
        assertFalse(MSDKPlatform.Login.switchUser(true, ""));
        assertEquals("WAKE1", MSDKLogin.getLoginRet().openID);
    }

    @Test
    public void deepLinkThroughSchemeActivityReaches102InJavaScript() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("tencentmsdk://open?a=1&b=2"));
        // SchemeActivity receives the VIEW intent and starts AppActivity; the test takes that
        // started intent and builds the game from it.
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, view).setup().get();
        Intent game = shadowOf(scheme).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        try (EvalCapture capture = new EvalCapture()) {
            Robolectric.buildActivity(AppActivity.class, game).setup();
            String js = capture.js();
            // The query a=1&b=2 arrives as a JSON string nested inside extraJson's "params". That
            // nesting is why the expected text has layers of backslash escaping.
            assertTrue(js, js.contains("jsObject_0.methodNameID=120;\n")
                    && js.contains("jsObject_0.extraJson=`{\"params\":\"{\\\\\"a\\\\\":\\\\\"1\\\\\",\\\\\"b\\\\\":\\\\\"2\\\\\"}\"}`;\n")
                    && js.contains("loginHandler.onBaseRetNotify(com_tencent_gcloud_msdk_api_MSDKRet)"));
        }
    }

    @Test
    public void noticeListWithPicturesIsReadFromJson() throws Exception {
        // One notice with text info and a one-entry picture list; each nested JSON object maps to
        // its own typed fields.
        MSDKNoticeRet ret = new MSDKNoticeRet("{\"retCode\":3,\"reqID\":\"r1\",\"noticeInfoList\":[{\"noticeID\":9,"
                + "\"textInfo\":{\"noticeTitle\":\"T\"},\"picUrlList\":[{\"noticePicUrl\":\"u1\",\"screenDir\":2}]}]}");
        assertEquals(3, ret.retCode);
        MSDKNoticeInfo info = ret.noticeInfoList.get(0);
        assertEquals(9, info.noticeID);
        assertEquals("T", info.textInfo.noticeTitle);
        assertEquals("u1", info.picUrlList.get(0).noticePicUrl);
        assertEquals(2, info.picUrlList.get(0).screenDir);
    }
}
