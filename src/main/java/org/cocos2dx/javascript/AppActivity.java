package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    private static AppActivity sContext = null;
    private VolumnCtrl volumnCtrl = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        volumnCtrl = new VolumnCtrl(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        volumnCtrl.AppKeyDown(keyCode);
        volumnCtrl.sendKeyInfoToCocos(keyCode);
        if (VolumnCtrl.getBlockFlag() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
