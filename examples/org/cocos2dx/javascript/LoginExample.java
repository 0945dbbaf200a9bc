/*
 * Drives the login flow the way the host would. A call goes to the GL thread through engine(), and
 * the other app's answer goes back through qqAnswers(). It covers a login with a token, autoLogin
 * after a full restart, logout, a cancelled login and a channel with no plug-in. engine() and
 * drain() are the shared helpers that the share, wake-up and WeChat examples import.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for login: starts AppActivity, calls MsdkAdapter as the engine's scripts
 * would (on the GL thread), and plays the QQ app answering the login Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    /**
     * Posts the call to the GL thread and waits up to 10 s for it. It then idles the main looper
     * so work posted there runs, and drains the GL thread again for anything that work sent back.
     * If the wait times out, the method goes on without the call having finished.
     */
    static void engine(Runnable call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(() -> {
            call.run();
            done.countDown();
        });
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }

    /**
     * The latch task is queued behind whatever was already posted to the GL thread. Its countdown
     * therefore means the earlier work has come up, with the same 10 s limit.
     */
    static void drain() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
    }

    static void step(String title) {
        System.out.println("\n==== " + title);
    }

    /** The QQ app's answer to the last login Intent. */
    static void qqAnswers(Activity activity, int resultCode, Intent reply) throws InterruptedException {
        // Takes the oldest Intent started for a result that has not yet been read, so each login
        // must be followed by exactly one answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("QQ app got: " + request + " extras " + request.getExtras());
        // Delivers resultCode and reply to the activity as if the other app had finished.
        shadowOf(activity).receiveResult(request, resultCode, reply);
        drain();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        step("start AppActivity");
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();

        step("login QQ from JavaScript, QQ answers with a token");
        engine(() -> MsdkAdapter.login("QQ", "", "", ""));
        Intent reply = new Intent();
        reply.putExtra("openid", "A1B2C3D4E5F60718293A4B5C6D7E8F90");
        reply.putExtra("access_token", "0F990EDB3DFB4DA61846ACE75EA20F85");
        reply.putExtra("pay_token", "99AA88BB77CC66DD55EE44FF33001122");
        reply.putExtra("expires_in", "7776000");
        qqAnswers(app.get(), Activity.RESULT_OK, reply);

        step("restart the app, then autoLogin from JavaScript");
        // Destroys the first AppActivity and builds a new one, so autoLogin runs in a fresh
        // activity.
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(AppActivity.class).setup();
        engine(MsdkAdapter::autoLogin);

        step("logout from JavaScript, then autoLogin");
        engine(() -> MsdkAdapter.logout("QQ", "", false));
        engine(MsdkAdapter::autoLogin);

        step("login QQ, the user cancels in QQ");
        engine(() -> MsdkAdapter.login("QQ", "get_user_info", "", ""));
        qqAnswers(app.get(), Activity.RESULT_CANCELED, null);

        step("login through a channel with no plug-in");
        // No other app is asked here, so nothing is answered; the sleep gives the error path time
        // to log.
        engine(() -> MsdkAdapter.login("Nowhere", "", "", ""));
        Thread.sleep(300);
    }
}
