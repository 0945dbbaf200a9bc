/*
 * login parses extraJson as the request body, adds the current login's channel and openID for a
 * bind, and posts it to /account/bind or /account/login. A bind answer, or any answer with a
 * non-zero retCode, goes whole as an MSDKLoginRet to observer 101. A login with retCode 0 becomes
 * a plug-in info carrying the backend's openID and token and goes to 109. logout calls no backend
 * and reports success to 108 at once.
 */
package com.tencent.gcloud.msdk.login;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.MSDKBackend;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Passport" channel: accounts (email or mobile) kept by the platform's backend. A login with
 * extraJson type "register" registers the account with its verify code and signs it in; other
 * types sign in with the password or ("loginWithCode") the verify code. A bind call (method 113)
 * binds the current login to the account instead; its result goes to 101.
 */
public class PassportLogin implements LoginInterface {
    public static final String CHANNEL = "Passport";
    public static final int CHANNEL_ID = 10;

    public PassportLogin(String seqID) {
        MSDKLog.d("[ " + seqID + " ] Passport Login initialize");
    }

    @Override
    public void login(MSDKLoginParams params) {
        final String seqID = params.seqID;
        final int methodID = params.methodID;
        JSONObject request;
        try {
            // A null or empty extraJson becomes an empty request. Text that is not a JSON object
            // is reported as retCode 11 on 101 and never reaches the backend.
            request = new JSONObject(IT.isEmpty(params.extraJson) ? "{}" : params.extraJson);
            if (methodID == MSDKLogin.METHOD_BIND) {
                // With no current login, the bind is still posted, with "" for both channel and
                // openID.
                MSDKLoginRet current = MSDKLogin.getLoginRet();
                request.put("channel", current == null ? "" : current.channel)
                        .put("openID", current == null ? "" : current.openID);
            }
        } catch (JSONException e) {
            IT.onPluginRetCallback(101, new MSDKLoginRet(methodID, 11, "extraJson is no JSON object", -1,
                    e.getMessage()), seqID);
            return;
        }
        // Taken from the request now because the callback only sees the answer; it is "" when the
        // request has no account.
        final String account = request.optString("account");
        MSDKBackend.post(methodID == MSDKLogin.METHOD_BIND ? "/account/bind" : "/account/login", request, seqID,
                new MSDKBackend.Callback() {
                    @Override
                    public void onAnswer(JSONObject answer) {
                        // A bind reports to 101 even on success, so the backend's answer is its
                        // final result; only a login with retCode 0 goes on to build the channel
                        // token.
                        if (methodID == MSDKLogin.METHOD_BIND || answer.optInt("retCode") != 0) {
                            MSDKLoginRet ret = new MSDKLoginRet(answer);
                            ret.methodNameID = methodID;
                            IT.onPluginRetCallback(101, ret, seqID);
                            return;
                        }
                        MSDKLoginPluginInfo info = new MSDKLoginPluginInfo(methodID);
                        info.seqID = seqID;
                        info.channel = CHANNEL;
                        info.channelID = CHANNEL_ID;
                        // optString gives "" for a missing openID or token, so a success answer
                        // without them still reaches 109.
                        info.channelOpenID = answer.optString("openID");
                        try {
                            // pluginData is JSON text such as
                            // {"access_token":"<token>","account":"<account>"}; 109 is sent even
                            // if building it failed.
                            info.pluginData = new JSONObject().put("access_token", answer.optString("token"))
                                    .put("account", account).toString();
                        } catch (JSONException e) {
                            MSDKLog.e("[ " + seqID + " ] Passport plugin data error : " + e.getMessage());
                        }
                        IT.onPluginRetCallback(109, info, seqID);
                    }
                });
    }

    @Override
    public void logout(MSDKBaseParams params) {
        // The channel keeps nothing on the device, so logout reports retCode 0 at once.
        IT.onPluginRetCallback(108, new MSDKRet(MSDKLogin.METHOD_LOGOUT, 0), params.seqID);
    }
}
