/*
 * Tests WeChat login paths: app login with ok, cancel and deny, the app not installed, the QR-code
 * window, wake-up, and a missing app ID. Results are read from JavaScript captured by EvalCapture.
 * Replies from the app are simulated by building WeChatAgentActivity from an intent naming the
 * game's wxapi.WXEntryActivity, so the agent handles them as if the app had sent them.
 * installWeChat must run before any login that expects a request to go out; without it, login
 * fails with retCode 15 and starts nothing. NoticeGroupTest reuses withoutWeChatAppId.
 */
package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.a.a.qrcode.QRCodeAuth;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.wechat.R;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MsdkAdapter;
import org.cocos2dx.lib.EvalCapture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    private ActivityController<AppActivity> app;

    @Before
    public void start() {
        // Resets the static mWXApi so each test starts with it unset.
        WeChatAgentActivity.mWXApi = null;
        app = Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Registers "com.tencent.mm" with the shadow PackageManager so the SDK sees the app as
     * installed.
     */
    private static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The WeChat app answers through <package>.wxapi.WXEntryActivity with a command and extras. */
    private static WeChatAgentActivity weChatSends(int type, int errCode, String... extras) {
        // Extras come as alternating key and value pairs, so their count must be even.
        Intent intent = new Intent().setClassName("org.cocos2dx.javascript", "org.cocos2dx.javascript.wxapi.WXEntryActivity");
        intent.putExtra("_wxapi_command_type", type).putExtra("_wxapi_baseresp_errcode", errCode);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(WeChatAgentActivity.class, intent).setup().get();
    }

    private static void authReply(int errCode, String code, String openId) {
        // Consumes the auth request the login started, then answers it with command type 1 and the
        // code and openid extras.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getPackage());
        weChatSends(1, errCode, "_wxapi_sendauth_resp_code", code, "_wxapi_sendauth_resp_openid", openId);
    }

    @Test
    public void weChatLoginOkCancelDenyAndAutoLoginResumesIt() throws Exception {
        installWeChat();
        try (EvalCapture capture = new EvalCapture()) {
            MsdkAdapter.login("WeChat", "", "", "");
            // errCode 0 with code CODE1 becomes a login whose token is CODE1 and whose openID is
            // WXOPEN1.
            authReply(0, "CODE1", "WXOPEN1");
            // autoLogin reports the saved login (114/0). errCode -2 then ends as 111/2 and -4 as
            // 111/26.
            MsdkAdapter.autoLogin();
            MsdkAdapter.login("WeChat", "", "", "");
            authReply(-2, null, null);
            MsdkAdapter.login("WeChat", "", "", "");
            authReply(-4, null, null);
            // Splits on each result's "var ...=jsObject_0;" line, so results[i] holds the i-th
            // result's fields.
            String[] results = capture.js().split("var com_tencent_gcloud_msdk_api_\\w+=jsObject_0;\n");
            assertTrue(results[0], results[0].contains(".openID=`WXOPEN1`;\n") && results[0].contains(".token=`CODE1`;\n")
                    && results[0].contains(".channel=`WeChat`;\n") && results[0].contains("methodNameID=111;\njsObject_0.retCode=0;"));
            assertTrue(results[1], results[1].contains(".openID=`WXOPEN1`;\n") && results[1].contains("methodNameID=114;\njsObject_0.retCode=0;"));
            assertTrue(results[2], results[2].contains("methodNameID=111;\njsObject_0.retCode=2;"));
            assertTrue(results[3], results[3].contains("methodNameID=111;\njsObject_0.retCode=26;"));
        }
    }

    @Test
    public void weChatNotInstalledFailsWithoutARequest() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            MsdkAdapter.login("WeChat", "", "", "");
            String js = capture.js();
            assertTrue(js, js.contains("methodNameID=111;\njsObject_0.retCode=15;"));
        }
        // No activity was started, so nothing was sent to the app.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Passing "QRCode" as the third argument shows a dialog instead. Idling the main looper lets
     * the dialog appear before the latest one is fetched.
     */
    private static Dialog showQRCode() {
        MsdkAdapter.login("WeChat", "", "QRCode", "");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The phone's camera. */
    private static String readQRCode(Dialog window) throws Exception {
        // Copies the ARGB pixels of the qrcode_iv bitmap and decodes them with ZXing's
        // QRCodeReader to get the encoded link back.
        Bitmap image = ((BitmapDrawable) ((ImageView) window.findViewById(R.id.qrcode_iv)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    @Test
    public void qrCodeWindowShowsTheScanAndEndsInALoginOrAClose() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            Dialog window = showQRCode();
            TextView status = window.findViewById(R.id.qrcode_status_tv);
            assertEquals("Scan with WeChat to log in", status.getText().toString());
            String link = readQRCode(window);
            assertTrue(link, link.contains("appid=wx0000000000000001"));
            // scan and confirm each need a looper idle afterwards, so the status text and the
            // login result posted to the main thread are applied.
            assertTrue(QRCodeAuth.scan(link));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Scanned", status.getText().toString());
            assertTrue(QRCodeAuth.confirm(link, "QROPEN1"));
            shadowOf(Looper.getMainLooper()).idle();
            String js = capture.js();
            assertTrue(js, js.contains(".openID=`QROPEN1`;\n") && js.contains(".channel=`WeChat`;\n")
                    && js.contains("methodNameID=111;\njsObject_0.retCode=0;") && !window.isShowing());
        }
        try (EvalCapture capture = new EvalCapture()) {
            Dialog window = showQRCode();
            String link = readQRCode(window);
            // Pressing qrcode_bt closes the window and reports a cancel (retCode 2); afterwards
            // the same link can no longer be scanned.
            window.findViewById(R.id.qrcode_bt).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String js = capture.js();
            assertTrue(js, js.contains("methodNameID=111;\njsObject_0.retCode=2;") && !window.isShowing());
            assertFalse(QRCodeAuth.scan(link));
        }
    }

    @Test
    public void weChatWakeUpReachesJavaScriptAsAWakeUpLogin() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            // Command type 4 with an openid is a wake-up. The agent forwards it by starting
            // AppActivity, and the test delivers that intent to the running game, which reports
            // method 119 through onBaseRetNotify.
            WeChatAgentActivity agent = weChatSends(4, 0, "_wxapi_basereq_openid", "WAKE1");
            Intent game = shadowOf(agent).getNextStartedActivity();
            assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
            app.newIntent(game);
            String js = capture.js();
            assertTrue(js, js.contains(".openID=`WAKE1`;\n") && js.contains(".channel=`WeChat`;\n")
                    && js.contains(".methodNameID=119;\n") && js.endsWith("loginHandler.onBaseRetNotify(com_tencent_gcloud_msdk_api_login_MSDKLoginRet)\n"));
        }
    }

    /** Runs the calls with no WeChat app id in the configuration. */
    static void withoutWeChatAppId(Runnable calls) throws Exception {
        IT.getConfig(WeChatAgentActivity.WECHAT_APP_ID, "");
        Field field = IT.class.getDeclaredField("sConfig");
        field.setAccessible(true);
        Properties config = (Properties) field.get(null);
        Object appId = config.remove(WeChatAgentActivity.WECHAT_APP_ID);
        try {
            calls.run();
        } finally {
            config.put(WeChatAgentActivity.WECHAT_APP_ID, appId);
        }
    }

    @Test
    public void withoutAWeChatAppIdTheAgentFinishesAndHandsTheIntentToTheGame() throws Exception {
        // Without the app ID, the agent finishes at once and starts AppActivity with the intent it
        // received.
        withoutWeChatAppId(() -> {
            WeChatAgentActivity agent = weChatSends(4, 0, "_wxapi_basereq_openid", "WAKE1");
            assertTrue(agent.isFinishing());
            assertEquals(AppActivity.class.getName(), shadowOf(agent).getNextStartedActivity().getComponent().getClassName());
        });
    }
}
