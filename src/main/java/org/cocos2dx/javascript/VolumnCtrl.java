/*
 * Sends key presses to the Cocos script layer by evaluating calls on the GL thread of the given
 * activity. The two sending methods build different script calls for the same key code. A static
 * block flag is shared by every caller through its getter and setter; nothing shown here acts on
 * it.
 */
package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class VolumnCtrl {
    private static final String TAG = "VolumnCtrl";
    private Cocos2dxActivity targetActivity = null;
    /**
     * Static, so it is shared by all instances and by static callers.
     */
    static boolean blockFlag = false;

    public VolumnCtrl(Cocos2dxActivity activity) {
        targetActivity = activity;
    }

    public static boolean getBlockFlag() {
        return blockFlag;
    }

    public static void setBlockFlag(boolean b) {
        blockFlag = b;
    }

    /**
     * Does nothing if no activity was given, because the script engine can only be reached on its
     * GL thread.
     */
    public void AppKeyDown(final int keyCode) {
        if(targetActivity == null) return;
        targetActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("AppMessage.onAppKeyDown(" + keyCode + ")");
            }
        });
    }

    public void sendKeyInfoToCocos(final int keyCode) {
        if(targetActivity == null) return;
        targetActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Sends the generic message entry point, with AppKeyDown and the key code as its
                // arguments.
                Cocos2dxJavascriptJavaBridge.evalString("AppMessage.onMessage(AppKeyDown," + keyCode + ")");
            }
        });
    }
}
