/*
 * Main Cocos2d-x activity that stores itself in a static field for code needing a Context, creates
 * the volume-key controller and registers one MsdkAdapter as login, friend and notice observer
 * before initializing MSDKPlatform. Every lifecycle and result callback is passed on to
 * MSDKPlatform after the superclass call, except onDestroy, which tells MSDKPlatform first.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.friend.MSDKFriend;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.notice.MSDKNotice;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Set in onCreate and not cleared in this class, so getContext returns null before the first
     * onCreate and the latest instance afterwards.
     */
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
        MsdkAdapter msdkAdapter = new MsdkAdapter(this);
        MSDKLogin.setLoginObserver(msdkAdapter);
        MSDKFriend.setFriendObserver(msdkAdapter);
        MSDKNotice.setNoticeObserver(msdkAdapter);
        MSDKPlatform.initialize(this);
        MSDKPlatform.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the one that started the
        // activity.
        setIntent(intent);
        MSDKPlatform.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MSDKPlatform.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MSDKPlatform.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MSDKPlatform.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MSDKPlatform.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MSDKPlatform.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MSDKPlatform.onStop();
    }

    @Override
    protected void onDestroy() {
        // The platform is shut down before the activity's own teardown runs.
        MSDKPlatform.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MSDKPlatform.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller and Cocos see every key, including volume keys that are blocked below.
        volumnCtrl.AppKeyDown(keyCode);
        volumnCtrl.sendKeyInfoToCocos(keyCode);
        // Returning true consumes the volume key, so the system does not change the volume while
        // blocking is on; other keys fall through to the superclass.
        if (VolumnCtrl.getBlockFlag() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
