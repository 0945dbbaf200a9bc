/*
 * Keeps the game activity and the activity in front in static fields, and passes each forwarded
 * call on to every observer PluginMSDKLifecycle.observers returns, in that order. initialize
 * stores the activity in both fields, then resets the plug-in manager, calls
 * PluginMSDKLifecycle.create and restores the login, in that order. Each Intent reaches an IWakeup
 * observer twice: first as onCreate or onNewIntent, then through notifyReceiveIntent. The nested
 * Login, Account and WebView classes only pass their arguments on to the matching core classes.
 */
package com.tencent.gcloud.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.api.account.MSDKAccount;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.webview.MSDKWebView;
import com.tencent.gcloud.msdk.core.MSDKPluginManager;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.core.interfaces.IWakeup;
import com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle;
import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * The SDK's entry: the game activity starts it with itself and hands it its lifecycle calls,
 * Intents, activity results and permission results, which go on to the plug-ins' observers.
 */
public class MSDKPlatform {
    /**
     * The activity given to initialize; nothing else in this class sets it.
     */
    private static Activity sActivity;
    /**
     * Starts as the game activity. setActivityCur can replace it, including with null, in which
     * case getActivityCur falls back to sActivity.
     */
    private static Activity sActivityCur;

    public static void initialize(Activity activity) {
        MSDKLog.d("MSDKPlatform initialize with " + activity);
        sActivity = activity;
        sActivityCur = activity;
        MSDKPluginManager.reset();
        PluginMSDKLifecycle.create();
        MSDKLogin.restore(activity);
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * The activity in front: the one last set, else the game activity.
     */
    public static Activity getActivityCur() {
        return sActivityCur != null ? sActivityCur : sActivity;
    }

    public static void setActivityCur(Activity activity) {
        sActivityCur = activity;
    }

    /**
     * Also hands the Intent the game activity started with to the wake-up observers.
     */
    public static void onCreate(Bundle savedInstanceState) {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onCreate(savedInstanceState);
        }
        // Before initialize there is no activity, so no starting Intent is passed on.
        if (sActivity != null) {
            notifyReceiveIntent(sActivity.getIntent());
        }
    }

    public static void onNewIntent(Intent intent) {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onNewIntent(intent);
        }
        // Runs after every observer's onNewIntent, so plug-ins see the Intent first as a lifecycle
        // event and then as a wake-up.
        notifyReceiveIntent(intent);
    }

    private static void notifyReceiveIntent(Intent intent) {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            // The null check sits inside the loop, so with a null Intent the observers are still
            // walked but none is called.
            if (intent != null && observer instanceof IWakeup) {
                ((IWakeup) observer).notifyReceiveIntent(intent);
            }
        }
    }

    /**
     * Every observer gets every result, so each one has to pick its own by requestCode.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Like activity results, permission results go to all observers, whichever one made the
     * request.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The lifecycle callbacks from here on each loop over the observers once, with no other work
     * of their own.
     */
    public static void onStart() {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onStart();
        }
    }

    public static void onResume() {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onResume();
        }
    }

    public static void onPause() {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onPause();
        }
    }

    public static void onStop() {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onStop();
        }
    }

    public static void onDestroy() {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onDestroy();
        }
    }

    public static void onSaveInstanceState(Bundle outState) {
        for (ILifeCycle observer : PluginMSDKLifecycle.observers()) {
            observer.onSaveInstanceState(outState);
        }
    }

    public static class Login {
        public static void autoLogin() {
            MSDKLogin.autoLogin();
        }

        /**
         * Signs in through the channel's login plug-in; the result reaches the login observer.
         */
        public static void login(String channel, String permissions, String subChannel, String extraJson) {
            MSDKLogin.login(channel, permissions, subChannel, extraJson);
        }

        public static void logout(String channel, String subChannel, boolean cancelPendingRequests) {
            MSDKLogin.logout(channel, subChannel, cancelPendingRequests);
        }

        /**
         * This is the only call here that answers at once, with the boolean MSDKLogin.switchUser
         * returns.
         */
        public static boolean switchUser(boolean useLaunchUser, String extraJson) {
            return MSDKLogin.switchUser(useLaunchUser, extraJson);
        }

        public static void bind(String channel, String permissions, String subChannel, String extraJson) {
            MSDKLogin.bind(channel, permissions, subChannel, extraJson);
        }
    }

    public static class Account {
        public static void getRegisterStatus(String channel, String account, int accountType, String langType,
                                             String areaCode, String extraJson) {
            // The answer does not come back as a return value; MSDKAccount passes it to
            // MSDKLogin.onAccountRet under the request's sequence id.
            MSDKAccount.getRegisterStatus(channel, account, accountType, langType, areaCode, extraJson);
        }

        public static void requestVerifyCode(String channel, String account, int codeType, int accountType,
                                             String langType, String areaCode, String extraJson) {
            // Like getRegisterStatus, the result arrives later through MSDKLogin.onAccountRet.
            MSDKAccount.requestVerifyCode(channel, account, codeType, accountType, langType, areaCode, extraJson);
        }
    }

    public static class WebView {
        public static void openUrl(String url, int screenType, boolean isFullScreen, boolean isUseURLEncode,
                                   String extraJson, boolean isBrowser) {
            // All six arguments go to MSDKWebView unchanged.
            MSDKWebView.openUrl(url, screenType, isFullScreen, isUseURLEncode, extraJson, isBrowser);
        }
    }
}
