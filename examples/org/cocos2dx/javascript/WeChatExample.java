/*
 * Drives WeChat login, QR-code login and wake-ups. The package is installed with a version number
 * first. Each request the game starts is read from the application and answered by building
 * WeChatAgentActivity with an Intent aimed at <package>.wxapi.WXEntryActivity. For the QR-code
 * window, ZXing reads the shown code from its pixels, and QRCodeAuth plays the phone that scans
 * and confirms it. Wake-ups reach AppActivity through onNewIntent, and switchUser and logout run
 * from the GL thread.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.LoginExample.drain;
import static org.cocos2dx.javascript.LoginExample.engine;
import static org.cocos2dx.javascript.LoginExample.step;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.a.a.g.c;
import com.tencent.a.a.qrcode.QRCodeAuth;
import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.wechat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the hosts' part for WeChat: the WeChat app installed, reading the request Intents the game
 * sends it and answering through <package>.wxapi.WXEntryActivity; a phone scanning the QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatExample {

    /**
     * The given number goes into versionCode, so the version the plug-in reads is exactly the one
     * passed here.
     */
    static void installWeChat(int apiLevel) {
        PackageInfo info = new PackageInfo();
        info.packageName = c.WECHAT_PACKAGE;
        info.versionCode = apiLevel;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The WeChat app reads the game's last request Intent and answers with these extras. */
    static WeChatAgentActivity weChatAnswers(Bundle answer) throws InterruptedException {
        // Reads the oldest started Intent that has not yet been read from the application, so
        // every request needs exactly one answer before the next one is read.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        StringBuilder extras = new StringBuilder();
        // A TreeSet sorts the keys so the print order is the same on every run; byte arrays are
        // shown only by their length.
        for (String key : new java.util.TreeSet<>(request.getExtras().keySet())) {
            Object value = request.getExtras().get(key);
            extras.append("\n    ").append(key).append(" = ")
                    .append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
        }
        System.out.println("WeChat app got: " + request + extras);
        return weChatSends(answer);
    }

    static WeChatAgentActivity weChatSends(Bundle extras) throws InterruptedException {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity").putExtras(extras);
        // resolveActivity's targetActivity is the class the WXEntryActivity alias points at; the
        // printout shows where the answer is routed.
        System.out.println("WeChat app sends " + intent + ", resolves to "
                + RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);
        // The agent is built directly from the Intent instead of through the alias, then the GL
        // thread is drained for the work it posts.
        WeChatAgentActivity activity = Robolectric.buildActivity(WeChatAgentActivity.class, intent).setup().get();
        drain();
        return activity;
    }

    static Bundle authReply(int errCode, String code, String openId) {
        Bundle b = new Bundle();
        b.putInt(c.KEY_TYPE, c.TYPE_AUTH);
        b.putInt("_wxapi_baseresp_errcode", errCode);
        // The error string is null on success and "error N" otherwise; for example errCode -4
        // gives "error -4".
        b.putString("_wxapi_baseresp_errstr", errCode == 0 ? null : "error " + errCode);
        b.putString("_wxapi_sendauth_resp_code", code);
        b.putString("_wxapi_sendauth_resp_openid", openId);
        return b;
    }

    /** A phone's camera: the text of the QR code the window shows. */
    static String readQRCode(Dialog window) throws Exception {
        // Takes the bitmap behind the window's QR-code ImageView and copies it into an ARGB int
        // array row by row.
        Bitmap image = ((BitmapDrawable) ((ImageView) window.findViewById(R.id.qrcode_iv)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // HybridBinarizer turns the luminance into black and white for QRCodeReader; decode throws
        // if no code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    static String status(Dialog window) {
        return ((TextView) window.findViewById(R.id.qrcode_status_tv)).getText() + " / "
                + ((TextView) window.findViewById(R.id.qrcode_status_tv_prompt)).getText();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        step("start AppActivity, WeChat installed");
        installWeChat(0x25030200);
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();

        step("login WeChat from JavaScript, WeChat answers ok with a code");
        engine(() -> MsdkAdapter.login("WeChat", "snsapi_base", "", ""));
        weChatAnswers(authReply(0, "071AbCdE0xYz3Q1Jk2uFg0", "oWe7O1o8H1g4X4p8D9o1O8t8Q8"));

        step("restart, autoLogin from JavaScript (token auto refresh on)");
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(AppActivity.class).setup();
        engine(MsdkAdapter::autoLogin);

        step("login WeChat, the user cancels (-2), then denies (-4)");
        engine(() -> MsdkAdapter.login("WeChat", "", "", ""));
        weChatAnswers(authReply(-2, null, null));
        engine(() -> MsdkAdapter.login("WeChat", "", "", ""));
        weChatAnswers(authReply(-4, null, null));

        step("QR-code login from JavaScript: the window shows a code, a phone scans and confirms");
        engine(() -> MsdkAdapter.login("WeChat", "", "QRCode", ""));
        // Idling the main looper lets the dialog show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog window = ShadowDialog.getLatestDialog();
        String text = readQRCode(window);
        System.out.println("window shows: " + status(window) + ", the code reads " + text);
        // The same text the window shows is handed to scan and then confirm, and the main looper
        // is idled after each so the window's status can update.
        QRCodeAuth.scan(text);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after the scan: " + status(window));
        QRCodeAuth.confirm(text, "oWx9QRQRQRQRQRQRQRQRQRQR01");
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        System.out.println("window showing: " + window.isShowing());

        step("QR-code login closed with its button");
        engine(() -> MsdkAdapter.login("WeChat", "", "QRCode", ""));
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the window's close button instead of scanning.
        ShadowDialog.getLatestDialog().findViewById(R.id.qrcode_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        drain();

        // Two wake-ups arrive in turn, so the switchUser call below takes up the second open id.
        for (String openId : new String[]{"oWx9WAKEWAKEWAKEWAKEWAKE02", "oWx9WAKEWAKEWAKEWAKEWAKE03"}) {
            step("WeChat wakes the game with user " + openId);
            Bundle wake = new Bundle();
            wake.putInt(c.KEY_TYPE, c.TYPE_SHOW_MESSAGE);
            wake.putString("_wxapi_basereq_openid", openId);
            WeChatAgentActivity agent = weChatSends(wake);
            // The agent starts the game activity; that Intent is handed to onNewIntent by hand, as
            // Android would deliver it to the running game.
            Intent game = shadowOf(agent).getNextStartedActivity();
            System.out.println("back to " + game.getComponent() + " extras " + game.getExtras() + ", agent finishing " + agent.isFinishing());
            app.get().onNewIntent(game);
            drain();
        }

        step("switchUser(true) from JavaScript takes up the last wake-up user");
        engine(() -> MsdkAdapter.switchUser(true));

        step("a plain launch of the game: nothing from WeChat");
        // The package's launch Intent carries no WeChat extras, so onNewIntent sees a plain start.
        app.get().onNewIntent(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        drain();

        step("logout WeChat from JavaScript");
        engine(() -> MsdkAdapter.logout("WeChat", "", false));
        Thread.sleep(300);
    }
}
