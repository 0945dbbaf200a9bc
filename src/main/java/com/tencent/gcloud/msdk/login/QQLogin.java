/*
 * Implements the QQ login channel. The constructor builds mTencent from the QQ app ID, but only
 * when an activity exists. login() registers an activity-result handler, creates a QQLoginListener
 * and passes the current activity, permissions and listener to mTencent. The result arrives
 * through the handler held in QQLifeCycleObserver's queue, which forwards it to the listener.
 * doReceiveData then reads openid, tokens and expiry and reports them through
 * fillParamsWithAccessToken. mTencent and mQQLoginListener are shared between login() and these
 * callbacks, so both must be set before the request is made. Logout reports code 0 whether or not
 * mTencent exists.
 */
package com.tencent.gcloud.msdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.gcloud.msdk.QQAgent;
import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.c;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin implements LoginInterface {
    /**
     * Report type tag sent with IT.reportLog for both login and logout.
     */
    private final String MSDK_QQ_LOGIN_REPORT_TYPE = "QQLogin";

    /**
     * Holds the application context rather than the activity. It stays null if no activity existed
     * at construction, and logout hands it to mTencent.
     */
    private Context mCurCtx = null;
    /**
     * Set once in the constructor. If it is null, login() reports an error instead of starting a
     * request.
     */
    private c mTencent = null;
    private List<String> mQQPermissionList = new ArrayList<>();
    /**
     * Replaced on every login() and read later by the activity-result handler, so results go to
     * the listener of the most recent login.
     */
    private QQLoginListener mQQLoginListener = null;

    /**
     * seqID only tags log lines and the plugin report. MSDKPlatform must already hold an activity,
     * or mTencent stays null for the life of this instance.
     */
    public QQLogin(String seqID) {
        MSDKLog.d("[ " + seqID + " ]" + " QQ Login initialize start ");

        if (MSDKPlatform.getActivity() != null) {
            mCurCtx = MSDKPlatform.getActivity().getApplicationContext();

            if (null == mTencent) {
                mTencent = c.a(QQAgent.getQQAppId(mCurCtx), mCurCtx);
            }
        } else {
            MSDKLog.e("[ " + seqID + "] " + "must execute MSDKPlatform.initialize() first !!!");
        }

        // The plugin report is sent whether or not initialization succeeded.
        IT.reportPlugin("5.8.000.1271", "QQ", "3.3.7", seqID, null);
    }

    /**
     * Builds the success result. openid becomes the channel open ID and is also serialized with
     * access_token and pay_token as JSON into pluginData. A JSONException leaves pluginData unset,
     * but the result still goes out with observer 109. Example: openid "A", token "T" and pay
     * token "P" give pluginData with keys openid "A", access_token "T" and pay_token "P".
     */
    private void fillParamsWithAccessToken(final int methodID, final String seqID, String qqToken,
                                           String qqOpenid, String qqPayToken) {
        MSDKLoginPluginInfo qqPluginResult = new MSDKLoginPluginInfo(methodID);
        qqPluginResult.channel = "QQ";
        qqPluginResult.channelID = QQAgent.MSDK_QQ_CHANNEL_ID;
        qqPluginResult.channelOpenID = qqOpenid;

        JSONObject result = new JSONObject();
        try {
            result.put("openid", qqOpenid);
            result.put("access_token", qqToken);
            result.put("pay_token", qqPayToken);
            qqPluginResult.pluginData = result.toString();
        } catch (JSONException e) {
            MSDKLog.e("[ " + seqID + " ]" + " QQ login json op error : " + e.getMessage());
        }
        MSDKLog.d("[ " + seqID + " ] QQ login, methodID : " + methodID + ", pluginResult : " + qqPluginResult.toString());
        IT.onPluginRetCallback(109, qqPluginResult, seqID);
    }

    /**
     * Stores a handler under QQ_LOGIN_CALLBACK in QQLifeCycleObserver's shared queue, capturing
     * seqID only for its log lines.
     */
    private void setQQLoginCallback(final String seqID) {
        MSDKLog.d("[ " + seqID + " ]" + " setQQLoginCallback is start");

        QQLifeCycleObserver.mQQMessageQueue.put(QQLifeCycleObserver.QQ_LOGIN_CALLBACK, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                MSDKLog.d("[ " + seqID + " ]" + " setQQLoginCallback onActivityResult, " + "requestCode : " + requestCode
                        + ", resultCode : " + resultCode);
                // 11101 is the QQ SDK login request code
                if (requestCode == 11101) {
                    // The handler removes itself before forwarding, so it serves a single login
                    // result. Results with any other request code leave it registered.
                    QQLifeCycleObserver.mQQMessageQueue.delete(QQLifeCycleObserver.QQ_LOGIN_CALLBACK);
                    // mQQLoginListener is read when the result arrives, not when the handler was
                    // built, so the listener from the latest login() receives it.
                    c.a(requestCode, resultCode, data, mQQLoginListener);
                }
            }

            @Override
            public void onDestroy() {
                MSDKLog.d("[ " + seqID + " ]" + " setQQLoginCallback onDestroy");
                // mTencent.a() runs on destroy only while the handler is still queued, that is,
                // when no matching result has arrived yet.
                if (mTencent != null && QQLifeCycleObserver.mQQMessageQueue.get(QQLifeCycleObserver.QQ_LOGIN_CALLBACK) != null) {
                    mTencent.a();
                }
            }
        });
    }

    @Override
    public void login(MSDKLoginParams loginParams) {
        String extra;
        MSDKLog.d("[ " + loginParams.seqID + " ]" + " methodID : " + loginParams.methodID + ", login with permissions : "
                + loginParams.permissions + ", extra : " + loginParams.extraJson);

        // A null mTencent ends the call here with observer 101 and a hint pointing at QQ_APP_ID in
        // the config file.
        if (null == mTencent) {
            MSDKLog.e("[ " + loginParams.seqID + " ]" + " mTencent is null, initialize failed");
            extra = "make sure QQ_APP_ID in 'assets/MSDKConfig.ini'";
            MSDKLoginRet loginRet = new MSDKLoginRet(loginParams.methodID, 17, 13, extra);
            IT.onPluginRetCallback(101, loginRet, loginParams.seqID);
            return;
        }

        Activity curActivity = MSDKPlatform.getActivity();
        // The activity is checked again here because it can be absent at this point even though
        // mTencent exists. This error carries 17, 17 rather than the 17, 13 used above.
        if (curActivity == null) {
            MSDKLog.e("[ " + loginParams.seqID + "] " + "must execute MSDKPlatform.initialize() first !!!");
            extra = "current activity is null";
            MSDKLoginRet loginRet = new MSDKLoginRet(loginParams.methodID, 17, 17, extra);
            IT.onPluginRetCallback(101, loginRet, loginParams.seqID);
            return;
        }

        String permissions = loginParams.permissions;
        // When IT.isEmpty holds for the requested permissions, get_simple_userinfo is used
        // instead.
        if (IT.isEmpty(permissions)) {
            permissions = "get_simple_userinfo";
        }

        MSDKLog.d("[ " + loginParams.seqID + " ] " + "QQLogin with QQ permissions : " + permissions);
        // The handler is registered and the listener assigned before mTencent.a(curActivity, ...),
        // so a result reaching onActivityResult finds both in place.
        setQQLoginCallback(loginParams.seqID);
        mQQLoginListener = new QQLoginListener(QQAgent.LABEL_QQ_LOGIN, loginParams.seqID, loginParams.methodID, 101);
        // These overloads receive empty values before every request. The same overloads receive
        // the openid and the token with its expiry in doReceiveData.
        mTencent.a("");
        mTencent.a("", "0");
        MSDKLog.d("[ " + loginParams.seqID + " ]" + " Tencent qq login is start ");
        mTencent.a(curActivity, permissions, mQQLoginListener);

        // The report goes out as soon as the request is handed off, before any result exists.
        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE, loginParams.seqID, "{\"method\":\"login\"}");
    }

    @Override
    public void logout(MSDKBaseParams logoutParams) {
        // When construction failed this call is skipped, yet code 0 is still reported to observer
        // 108.
        if (null != mTencent) {
            mTencent.a(mCurCtx);
        }
        MSDKLog.d("[ " + logoutParams.seqID + " ]" + " logout success");
        MSDKRet logoutRet = new MSDKRet(MSDKLogin.METHOD_LOGOUT, 0);
        IT.onPluginRetCallback(108, logoutRet, logoutParams.seqID);
        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE, logoutParams.seqID, "{\"method\":\"logout\"}");
    }

    /**
     * Created by login() with label 1 and observer 101. It turns the SDK's JSON reply into
     * the plugin callback.
     */
    private class QQLoginListener extends QQAgent.QQListener {
        /**
         * login() passes observer 101, which receives parse failures. Successful results go to 109
         * through fillParamsWithAccessToken.
         */
        private QQLoginListener(int labelType, String seqID, int methodID, int observerID) {
            super(labelType, seqID, methodID, observerID);
        }

        /**
         * Every key is read with getString, so a missing expires_in, access_token, openid or
         * pay_token throws. The failure is reported to observerID with 9999, 11 and the exception
         * message. The values are written back into mTencent only when token, expires and openid
         * are all non-empty, but the result is forwarded regardless; for example, an empty
         * expires_in still reaches fillParamsWithAccessToken. Exceptions raised inside
         * fillParamsWithAccessToken land in the same catch.
         */
        @Override
        protected void doReceiveData(JSONObject jsonData) {
            MSDKLog.d("[ " + seqID + " ]" + " doReceiveData");
            try {
                String expires = jsonData.getString("expires_in");
                String token = jsonData.getString("access_token");
                String openId = jsonData.getString("openid");
                String payToken = jsonData.getString("pay_token");
                if (IT.isNonEmpty(token) && IT.isNonEmpty(expires) && IT.isNonEmpty(openId)) {
                    mTencent.a(token, expires);
                    mTencent.a(openId);
                }
                MSDKLog.d("[ " + seqID + " ]" + " expires : " + expires
                        + ", openid : " + openId);

                fillParamsWithAccessToken(methodID, seqID, token, openId, payToken);
            } catch (Exception e) {
                MSDKLog.e("[ " + seqID + " ]" + " get key from json error, message : " + e.getMessage());
                String extra = "QQ login error when get key from doReceiveData jsonData";
                MSDKLoginRet loginRet = new MSDKLoginRet(this.methodID, 9999, extra, 11, e.getMessage());
                IT.onPluginRetCallback(observerID, loginRet, seqID);
            }
        }
    }
}
