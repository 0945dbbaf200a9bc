/*
 * Builds AppActivity through create, start and resume with Robolectric, logging to stdout. It
 * prints the activity's component name and calls onKeyDown with a back-key press directly, then
 * sleeps 500 ms so work the key starts can log.
 */
package org.cocos2dx.javascript;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app under Robolectric, the Android host here, and presses a key. */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("AppActivity is up: " + activity.getComponentName());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Thread.sleep(500);
    }
}
