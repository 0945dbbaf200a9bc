/*
 * Bridges MSDK login, friend and notice features with the Cocos JavaScript layer. The static
 * methods let script code start MSDK requests and pass their arguments straight through. The
 * instance receives MSDK's result callbacks as observer and keeps the activity whose GL thread
 * runs script. Each callback moves onto that thread, where ObjectAdapter turns the result into a
 * JavaScript global and returns its name. A handler call naming that global is then evaluated. If
 * no activity was given, callbacks are dropped, and an empty name from the conversion skips the
 * handler call.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriend;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendObserver;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginObserver;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.api.notice.MSDKNotice;
import com.tencent.gcloud.msdk.api.notice.MSDKNoticeObserver;
import com.tencent.gcloud.msdk.api.notice.MSDKNoticeRet;
import com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;

public class MsdkAdapter implements MSDKFriendObserver, MSDKLoginObserver, MSDKNoticeObserver {
    private static final String TAG = "MsdkAdapter";
    /**
     * Stays null if the constructor got null, which makes every observer callback return early.
     */
    private Cocos2dxActivity targetActivity = null;

    public MsdkAdapter(Cocos2dxActivity activity) {
        targetActivity = activity;
    }

    /**
     * Passes the notice query through unchanged; results arrive later through onLoadNoticeData.
     */
    public static void LoadNoticeData(String noticeGroup, String language, int region, String partition, String extra) {
        Log.d(TAG, "onLoginRetNotify: noticeGroup:" + noticeGroup + ' ' + "language:" + language + ' ' + "region:" + region + ' ' + "partition:" + partition + ' ' + "extra:" + extra);
        MSDKNotice.loadNoticeData(noticeGroup, language, region, partition, extra);
    }

    public static void autoLogin() {
        Log.d(TAG, "AutoLogin");
        // The login outcome is delivered asynchronously to onLoginRetNotify, not returned here.
        MSDKPlatform.Login.autoLogin();
    }

    public static void login(String channel, String openId, String acctoken, String extra) {
        Log.d(TAG, "Login: channel:" + channel);
        MSDKPlatform.Login.login(channel, openId, acctoken, extra);
    }

    public static void logout(String channel, String openId, boolean isCancelOtherPendingAuthReq) {
        Log.d(TAG, "Logout: channel:" + channel);
        MSDKPlatform.Login.logout(channel, openId, isCancelOtherPendingAuthReq);
    }

    /**
     * The request is a JSON string parsed into MSDKFriendReqInfo. Malformed JSON is only logged,
     * and no message is sent.
     */
    public static void sendMessage(String reqInfoJsonStr, String channel) {
        Log.d(TAG, "sendMessage: reqInfoJsonStr:" + reqInfoJsonStr + " channel: " + channel);
        try {
            MSDKFriendReqInfo reqInfo = new MSDKFriendReqInfo(reqInfoJsonStr);
            MSDKFriend.sendMessage(reqInfo, channel);
        } catch (JSONException e) {
            Log.e(TAG, "sendMessage: " + e.getMessage());
        }
    }

    /**
     * Same parsing as sendMessage. A JSONException means the share is never issued.
     */
    public static void share(String reqInfoJsonStr, String channel) {
        Log.d(TAG, "share: reqInfoJsonStr:" + reqInfoJsonStr + " channel: " + channel);
        try {
            MSDKFriendReqInfo reqInfo = new MSDKFriendReqInfo(reqInfoJsonStr);
            MSDKFriend.share(reqInfo, channel);
        } catch (JSONException e) {
            Log.e(TAG, "share: " + e.getMessage());
        }
    }

    public static void switchUser(boolean forceLogin) {
        Log.d(TAG, "AutoLogin");
        MSDKPlatform.Login.switchUser(forceLogin, "");
    }

    /**
     * Forwards a generic MSDK result to loginHandler.onBaseRetNotify.
     */
    @Override
    public void onBaseRetNotify(final MSDKRet ret) {
        Log.d(TAG, "onLoginRetNotify: " + PluginMSDKLifecycle.formatString(ret));
        if(targetActivity == null) return;
        // Conversion and evaluation both happen on the GL thread, where the script engine runs.
        // Because every callback here converts on that one thread, ObjectAdapter's shared counter
        // is never reset in the middle of another conversion started from this class.
        targetActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Returns the global variable name, built from the result's class name with dots
                // replaced by underscores; for example, class a.b.Ret becomes a_b_Ret. The handler
                // below receives that name as a bare identifier.
                String jsObName = ObjectAdapter.GetInstance().convertToJsObject(ret);
                Log.d(TAG, "onBaseRetNotify: " + jsObName);
                // An empty name means reflection failed while converting, so no global was defined
                // and the handler call would reference nothing.
                if(jsObName.isEmpty()) {
                    Log.e(TAG, "onBaseRetNotify: jsObName is empty");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("loginHandler.onBaseRetNotify(" + jsObName + ")");
                Cocos2dxJavascriptJavaBridge.evalString(sb.toString());
            }
        });
    }

    /**
     * Forwards message delivery results to MSDKFriendHandler.onFriendRetEvent.
     */
    @Override
    public void onDeliverMessageNotify(final MSDKRet ret) {
        Log.d(TAG, "onDeliverMessageNotify: " + PluginMSDKLifecycle.formatString(ret));
        if(targetActivity == null) return;
        targetActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String jsObName = ObjectAdapter.GetInstance().convertToJsObject(ret);
                Log.d(TAG, "onDeliverMessageNotify: " + jsObName);
                if(jsObName.isEmpty()) {
                    Log.e(TAG, "onDeliverMessageNotify: jsObName is empty");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("MSDKFriendHandler.onFriendRetEvent(" + jsObName + ")");
                Cocos2dxJavascriptJavaBridge.evalString(sb.toString());
            }
        });
    }

    /**
     * Forwards loaded notice data, the reply to LoadNoticeData, to
     * MSDKNoticeHandler.onLoadNoticeData.
     */
    @Override
    public void onLoadNoticeData(final MSDKNoticeRet ret) {
        Log.d(TAG, "onLoadNoticeData: " + PluginMSDKLifecycle.formatString(ret));
        if(targetActivity == null) return;
        targetActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String jsObName = ObjectAdapter.GetInstance().convertToJsObject(ret);
                Log.d(TAG, "onLoadNoticeData: " + jsObName);
                if(jsObName.isEmpty()) {
                    Log.e(TAG, "onLoadNoticeData: jsObName is empty");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("MSDKNoticeHandler.onLoadNoticeData(" + jsObName + ")");
                Cocos2dxJavascriptJavaBridge.evalString(sb.toString());
            }
        });
    }

    /**
     * Forwards login results from autoLogin, login or switchUser to loginHandler.onLoginRetNotify.
     */
    @Override
    public void onLoginRetNotify(final MSDKLoginRet ret) {
        Log.d(TAG, "onLoginRetNotify: " + PluginMSDKLifecycle.formatString(ret));
        if(targetActivity == null) return;
        targetActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String jsObName = ObjectAdapter.GetInstance().convertToJsObject(ret);
                Log.d(TAG, "onLoginRetNotify: " + jsObName);
                if(jsObName.isEmpty()) {
                    Log.e(TAG, "onLoginRetNotify: jsObName is empty");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("loginHandler.onLoginRetNotify(" + jsObName + ")");
                Cocos2dxJavascriptJavaBridge.evalString(sb.toString());
            }
        });
    }

    /**
     * Forwards friend query results to MSDKFriendHandler.onQueryFriendEvent.
     */
    @Override
    public void onQueryFriendNotify(final MSDKFriendRet ret) {
        Log.d(TAG, "onQueryFriendNotify: " + PluginMSDKLifecycle.formatString(ret));
        if(targetActivity == null) return;
        targetActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String jsObName = ObjectAdapter.GetInstance().convertToJsObject(ret);
                Log.d(TAG, "onQueryFriendNotify: " + jsObName);
                if(jsObName.isEmpty()) {
                    Log.e(TAG, "onQueryFriendNotify: jsObName is empty");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("MSDKFriendHandler.onQueryFriendEvent(" + jsObName + ")");
                Cocos2dxJavascriptJavaBridge.evalString(sb.toString());
            }
        });
    }
}
