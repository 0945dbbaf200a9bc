/*
 * Runs AppActivity under Robolectric and checks what it hands to the engine side: the
 * current-activity accessors, the cache and APK paths, starting the package installer for a
 * downloaded APK, key presses forwarded as JavaScript, and a Java object turned into JavaScript
 * statements. The JavaScript checks read the lines EvalCapture collects while it is open.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.EvalCapture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private AppActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume before each test, so every
        // test sees it as the running activity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void appStartsAsTheEngineActivity() {
        assertSame(activity, AppActivity.getContext());
        assertSame(activity, Cocos2dxHelper.getActivity());
    }

    @Test
    public void cacheAndApkPathsAreRealPaths() {
        String cache = DolphinCocosHelper.getCacheSavePath();
        assertTrue(cache, new File(cache).isDirectory());
        assertEquals(activity.getPackageResourcePath(), DolphinCocosHelper.getCurrentApkPath());
    }

    @Test
    public void installApkStartsTheInstallerThroughTheProvider() throws Exception {
        File apk = new File(activity.getFilesDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        // A return of 0 means the intent was started, and the assertions below read that intent
        // back from the shadow activity.
        assertEquals(0, DolphinCocosHelper.installApk(apk.getPath()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals("content", started.getData().getScheme());
        // The file is offered as a content URI from a provider whose authority is the package name
        // plus ".ApolloFileprovider". The read-grant flag is what lets the installer open that
        // URI.
        assertEquals(activity.getPackageName() + ".ApolloFileprovider", started.getData().getAuthority());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // -1 comes back both for an empty path and for a file that does not exist.
        assertEquals(-1, DolphinCocosHelper.installApk(""));
        assertEquals(-1, DolphinCocosHelper.installApk(new File(activity.getFilesDir(), "none.apk").getPath()));
    }

    @Test
    public void keyPressReachesJavaScriptAndBlockFlagKeepsVolumeKeys() throws Exception {
        try (EvalCapture capture = new EvalCapture()) {
            // The block flag is turned off again right after the key press, so later tests start
            // with it off.
            VolumnCtrl.setBlockFlag(true);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            VolumnCtrl.setBlockFlag(false);
            String js = capture.js();
            // 24 is the value of KEYCODE_VOLUME_UP. Each forwarded call shows up as its own line
            // in the captured text.
            assertTrue(js, js.contains("AppMessage.onAppKeyDown(24)\n"));
            assertTrue(js, js.contains("AppMessage.onMessage(AppKeyDown,24)\n"));
        }
    }

    public static class Item {
        public String title = "a`b";
    }

    public static class Sample {
        public String name = "n1";
        public int count = 7;
        public Item item = new Item();
        public List<Item> items = new ArrayList<>();
    }

    @Test
    public void resultObjectBecomesJavaScriptObject() throws Exception {
        Sample sample = new Sample();
        sample.items.add(new Item());
        try (EvalCapture capture = new EvalCapture()) {
            String name = ObjectAdapter.GetInstance().convertToJsObject(sample);
            assertEquals("org_cocos2dx_javascript_AppActivityTest$Sample", name);
            // Objects get numbered jsObject_ variables in visit order: sample 0, its item 1, the
            // list element 2. Strings become backtick literals with inner backticks escaped, the
            // int stays bare, and the list starts as [] with one push per element. Last, the root
            // object is bound to the returned name.
            assertEquals("var jsObject_0= {};\n"
                    + "jsObject_0.name=`n1`;\n"
                    + "jsObject_0.count=7;\n"
                    + "var jsObject_1= {};\n"
                    + "jsObject_1.title=`a\\`b`;\n"
                    + "jsObject_0.item=jsObject_1;\n"
                    + "jsObject_0.items=[];\n"
                    + "var jsObject_2= {};\n"
                    + "jsObject_2.title=`a\\`b`;\n"
                    + "jsObject_0.items.push(jsObject_2);\n"
                    + "var " + name + "=jsObject_0;\n", capture.js());
        }
    }
}
