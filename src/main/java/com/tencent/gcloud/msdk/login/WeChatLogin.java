/*
 * Implements WeChat login, the token auto-refresh setting and QR-code login. The constructor
 * initializes WeChatAgentActivity's environment and keeps its mWXApi. login() checks that API,
 * registers a response handler in WeChatAgentActivity's queue, extends the permissions and passes
 * a request to mIWXApi.a. A non-null response makes the handler remove itself and report one of
 * two outcomes: the channel open ID and code to observer 109, or an error or cancel result to
 * observer 101. mMethodID is written by login() and read by the handler, so it reflects the latest
 * call. qrLogin passes its signature data to QRLogin to show a QR code.
 */
package com.tencent.gcloud.msdk.login;

import com.tencent.a.a.c.a;
import com.tencent.a.a.c.b;
import com.tencent.a.a.g.c;
import com.tencent.a.a.g.d;
import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.core.login.TokenRefreshInterface;
import com.tencent.gcloud.msdk.qrcode.QRLogin;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLogin implements LoginInterface, TokenRefreshInterface {
    /**
     * Config key looked up with the default of true below, so auto refresh is enabled unless
     * configured otherwise.
     */
    private static final String WECHAT_AUTO_REFRESH_ENABLE = "WECHAT_AUTO_REFRESH_ENABLE";
    private static final boolean WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE = true;

    private List<String> mWXPermissionList = new ArrayList<>();
    private c mIWXApi = null;
    /**
     * Stays -1 until the first login(); any result built before then carries methodID -1.
     */
    private int mMethodID = -1;

    public WeChatLogin(String seqID) {
        MSDKLog.d("[ " + seqID + " ]" + " WeChatLogin Login initialize start ");
        if (null == mIWXApi) {
            WeChatAgentActivity.initialWXEnv(MSDKPlatform.getActivity());
            // Copies the static field at construction, so later changes to
            // WeChatAgentActivity.mWXApi are not seen by this instance.
            mIWXApi = WeChatAgentActivity.mWXApi;
        }
    }

    private void setWXClientCallback(final String seqID) {
        MSDKLog.d("[ " + seqID + " ] setWXClientCallback");
        // Stored under WECHAT_LOGIN_CALLBACK in WeChatAgentActivity's shared queue. The handler
        // reads mMethodID when a response arrives, not when it is registered.
        WeChatAgentActivity.mWeChatMessagesQueue.put(WeChatAgentActivity.WECHAT_LOGIN_CALLBACK, new d() {

            @Override
            public void onReq(a baseReq) {
                MSDKLog.d("[ " + seqID + " ] IWXAPIEventHandler onReq");
                // A request from WeChat removes the login handler without sending anything to the
                // plugin callback.
                WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_LOGIN_CALLBACK);
            }

            @Override
            public void onResp(b baseResp) {
                MSDKLog.d("[ " + seqID + " ] IWXAPIEventHandler onResp");
                // A null response is reported to 101 with 9999 and -1, and returns before the
                // delete below, leaving the handler registered.
                if (null == baseResp) {
                    MSDKLog.e("[ " + seqID + "]" + " baseResp is null");
                    MSDKLoginRet loginRet = new MSDKLoginRet(mMethodID, 9999, -1, "baseResp is null");
                    IT.onPluginRetCallback(101, loginRet, seqID);
                    return;
                }

                // Removed before any branch reports, so each non-null response is handled once.
                WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_LOGIN_CALLBACK);

                MSDKLoginRet loginRet ;
                if (baseResp instanceof com.tencent.a.a.e.c.b) //判断响应是不是授权消息应答
                {
                    com.tencent.a.a.e.c.b sendAuthResp = (com.tencent.a.a.e.c.b) baseResp; // 强制类型转换，或获取响应code进一步获取access_token
                    HashMap<String, String> wechatRet = new HashMap<>();

                    // handle response
                    switch (baseResp.a) {
                        case -4:
                            MSDKLog.d("[ " + seqID + " ] WeChat login denied!");
                            loginRet = new MSDKLoginRet(mMethodID, 26, 9999,
                                    "wechat response error : " + sendAuthResp.b_3);
                            break;
                        case -2: // user cancel
                            MSDKLog.d("[ " + seqID + " ] WeChat login cancel!");
                            loginRet = new MSDKLoginRet(mMethodID, 2);
                            break;
                        // This is the only branch that reports a result to 109. The open ID comes
                        // from field d and the code from field e, wrapped as JSON under "code". It
                        // returns so the 101 callback at the end is skipped.
                        case 0:
                            MSDKLog.d("[ " + seqID + " ] WeChat login success!");
                            MSDKLoginPluginInfo wxPluginResult = new MSDKLoginPluginInfo(mMethodID);
                            wxPluginResult.channel = "WeChat";
                            wxPluginResult.channelID = 1;
                            wxPluginResult.channelOpenID = sendAuthResp.d;

                            JSONObject result = new JSONObject();
                            try {
                                result.put("code", sendAuthResp.e);
                                wxPluginResult.pluginData = result.toString();
                            } catch (JSONException e) {
                                MSDKLog.e("[ " + seqID + " ]" + " login build request error : " + e.getMessage());
                            }
                            IT.onPluginRetCallback(109, wxPluginResult, seqID);
                            return;
                        // Other response codes are passed through as the third argument; for
                        // example, a code of -3 yields (mMethodID, 9999, -3, "wechat response
                        // error : " plus b_3).
                        default:
                            MSDKLog.d("[ " + seqID + " ] WeChat login errorcode : " + baseResp.a);
                            loginRet = new MSDKLoginRet(mMethodID, 9999, sendAuthResp.a,
                                    "wechat response error : " + sendAuthResp.b_3);
                            break;
                    }
                } else {
                    MSDKLog.e("[ " + seqID + " ]" + " baseResp is not instance of SendAuth.Resp");
                    loginRet = new MSDKLoginRet(mMethodID, 9999, -1, "baseResp is not instance of SendAuth.Resp");
                }
                // Reached by the denied, cancel, unrecognized-code and non-auth branches.
                IT.onPluginRetCallback(101, loginRet, seqID);
            }
        });
    }

    @Override
    public boolean isTokenAutoRefreshEnabled(String seqID) {
        MSDKLog.d("[ " + seqID + " ] isTokenAutoRefreshEnabled");
        return IT.getConfig(WECHAT_AUTO_REFRESH_ENABLE, WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE);
    }

    @Override
    public void login(MSDKLoginParams loginParams) {
        String extra;
        MSDKLog.d("[ " + loginParams.seqID + " ] loginType : " + loginParams.methodID + "subChannel : "
                + loginParams.subChannel + " login with permissions : " + loginParams.permissions + ", extra : " + loginParams.extraJson);
        // Stored before any check, so both the handler and early error results carry this call's
        // methodID.
        mMethodID = loginParams.methodID;

        MSDKLoginRet loginRet ;
        // The missing-API case falls through to the shared callback at the end with 17, 13 and a
        // hint about WECHAT_APP_ID.
        if (null == mIWXApi) {
            extra = "make sure WECHAT_APP_ID in 'assets/MSDKConfig.ini'";
            loginRet = new MSDKLoginRet(loginParams.methodID, 17, 13, extra);
        }
        else {
            // When mIWXApi.a() returns false, the call reports (methodID, 15) through the shared
            // callback at the end.
            if (mIWXApi.a()) {
                setWXClientCallback(loginParams.seqID);

                // Overwrites the caller's permissions. For example, "a" becomes
                // "a,snsapi_userinfo,snsapi_friend,snsapi_message", and an empty value gives the
                // three defaults alone; duplicates are not removed.
                loginParams.permissions = IT.isNonEmpty(loginParams.permissions) ?
                        loginParams.permissions + ",snsapi_userinfo,snsapi_friend,snsapi_message" :
                        "snsapi_userinfo,snsapi_friend,snsapi_message";
                MSDKLog.d("[ " + loginParams.seqID + " ] login with permission : " + loginParams.permissions);

                if (null != mIWXApi) {
                    // Request field c gets the scope string and d the literal "WeChatLogin". The
                    // handler was registered above, before mIWXApi.a(req), so the response finds
                    // it.
                    com.tencent.a.a.e.c.a req = new com.tencent.a.a.e.c.a();
                    req.c = loginParams.permissions;
                    req.d = "WeChatLogin";
                    mIWXApi.a(req);

                    // If building the JSON fails, extraData stays null and reportLog still runs
                    // with it.
                    String extraData = null;
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("method", "sendReq");
                        jsonObject.put("methodID", loginParams.methodID);
                        extraData = jsonObject.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IT.reportLog("WeChatLogin", loginParams.seqID, extraData);
                }
                else {
                    MSDKLog.e("[ " + loginParams.seqID + " ] mIWXApi is null, please init");
                    loginRet = new MSDKLoginRet(loginParams.methodID, 17, 17, "mIWXApi is null, please init");
                    IT.onPluginRetCallback(101, loginRet, loginParams.seqID);
                }
                // Returns without a plugin callback; the outcome comes only from the registered
                // handler.
                return;
            } else {
                loginRet = new MSDKLoginRet(loginParams.methodID, 15);
            }
        }
        // Shared exit for the missing-API case and the case where mIWXApi.a() returns false.
        IT.onPluginRetCallback(101, loginRet, loginParams.seqID);
    }

    @Override
    public void logout(MSDKBaseParams logoutParams) {
        // Makes no WeChat call; code 0 goes to observer 108 unconditionally.
        MSDKLog.d("[ " + logoutParams.seqID + " ]" + " logout success");
        MSDKRet logoutRet = new MSDKRet(MSDKLogin.METHOD_LOGOUT, 0);
        IT.onPluginRetCallback(108, logoutRet, logoutParams.seqID);
        IT.reportLog("WeChatLogin",  logoutParams.seqID,"{\"method\":\"logout\"}");
    }

    /**
     * The arguments reach showQRCode in a different order: random, the timestamp as a string, sig,
     * then extra. For example, timestamp 1700000000 is passed as "1700000000". qrlogin_callback is
     * only logged.
     */
    public void qrLogin(final String seqID, String sig, String random, long timestamp, String qrlogin_callback, String extra) {
        MSDKLog.d("[ " + seqID + " ] qrLogin sig : " + sig + ", random : " + random + ", timestamp : "
                + timestamp + ", extra : " + qrlogin_callback + ", extraScope : " + extra);

        QRLogin.getInstance(seqID).showQRCode(random, "" + timestamp, sig, extra);

        IT.reportLog("WeChatLogin",  seqID,"{\"method\":\"qrLogin\"}");
    }
}
