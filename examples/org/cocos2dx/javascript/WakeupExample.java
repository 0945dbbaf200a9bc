package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.LoginExample.engine;
import static org.cocos2dx.javascript.LoginExample.drain;
import static org.cocos2dx.javascript.LoginExample.step;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.tencent.gcloud.msdk.SchemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the hosts' part for wake-ups: QQ handing the running game an Intent with a user, and the
 * system opening a tencentmsdk:// link (SchemeActivity, then the game activity it starts).
 */
@RunWith(RobolectricTestRunner.class)
public class WakeupExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        step("start AppActivity");
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();

        step("QQ wakes the game with a user");
        Intent wakeup = new Intent(app.get(), AppActivity.class);
        wakeup.putExtra("platform", "qq_m");
        wakeup.putExtra("openid", "0123456789ABCDEF0123456789ABCDEF");
        wakeup.putExtra("atoken", "FEDCBA9876543210FEDCBA9876543210");
        wakeup.putExtra("ptoken", "00112233445566778899AABBCCDDEEFF");
        wakeup.putExtra("gamedata", "room=42");
        // The activity is paused and stopped before newIntent and restarted and resumed after it,
        // which follows the order Android uses when it brings a stopped activity forward with a
        // new Intent.
        app.pause().stop();
        app.newIntent(wakeup);
        app.restart().resume();
        // Waits for GL work the wake-up Intent queued before switchUser is called.
        drain();

        step("switchUser(true) from JavaScript takes up the wake-up user");
        engine(() -> MsdkAdapter.switchUser(true));

        step("the system opens tencentmsdk://open?a=1&b=2");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("tencentmsdk://open?a=1&b=2"));
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, view).setup().get();
        // The Intent SchemeActivity started for the game, printed with its extras and with whether
        // SchemeActivity is finishing.
        Intent game = shadowOf(scheme).getNextStartedActivity();
        System.out.println("SchemeActivity started " + game + " extras " + game.getExtras() + ", finishing " + scheme.isFinishing());
        // The old AppActivity is torn down, so the game is built fresh from the scheme Intent, as
        // on a cold start.
        app.pause().stop().destroy();
        Robolectric.buildActivity(AppActivity.class, game).setup();
        drain();
        Thread.sleep(300);
    }
}
