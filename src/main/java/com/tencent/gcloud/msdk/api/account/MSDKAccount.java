/*
 * Both calls go through request. It builds a JSON body with all seven fields, posts it to the
 * backend path under a fresh sequence id, and wraps the answer in an MSDKAccountRet. The method id
 * on that result comes from the caller, not the answer, so each result names the call it answers
 * whatever the answer's JSON holds.
 */
package com.tencent.gcloud.msdk.api.account;

import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.core.MSDKBackend;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account part of the core: asks the backend whether an account is registered (1315) and has
 * it send a verify code (1311); the results go to the login part (MSDKLogin.onAccountRet).
 */
public class MSDKAccount {
    public static final int METHOD_REQUEST_VERIFY_CODE = 1311;
    public static final int METHOD_GET_REGISTER_STATUS = 1315;

    public static void getRegisterStatus(String channel, String account, int accountType, String langType,
                                         String areaCode, String extraJson) {
        // A status query has no code type, so 0 fills that field.
        request(METHOD_GET_REGISTER_STATUS, "/account/status", channel, account, 0, accountType, langType, areaCode, extraJson);
    }

    public static void requestVerifyCode(String channel, String account, int codeType, int accountType, String langType,
                                         String areaCode, String extraJson) {
        request(METHOD_REQUEST_VERIFY_CODE, "/account/verifyCode", channel, account, codeType, accountType, langType,
                areaCode, extraJson);
    }

    private static void request(final int methodID, String path, String channel, String account, int codeType,
                                int accountType, String langType, String areaCode, String extraJson) {
        final String seqID = IT.createSequenceId();
        JSONObject request = new JSONObject();
        // If put fails, the request is still posted with whatever fields were added before the
        // failure.
        try {
            request.put("channel", channel).put("account", account).put("codeType", codeType)
                    .put("accountType", accountType).put("langType", langType).put("areaCode", areaCode)
                    .put("extraJson", extraJson);
        } catch (JSONException e) {
            MSDKLog.e("[ " + seqID + " ] account request json error : " + e.getMessage());
        }
        MSDKBackend.post(path, request, seqID, new MSDKBackend.Callback() {
            @Override
            public void onAnswer(JSONObject answer) {
                MSDKAccountRet ret = new MSDKAccountRet(answer);
                // Overwrites any methodNameID the answer's JSON carried.
                ret.methodNameID = methodID;
                // seqID is the one the request was posted under, so this result pairs with its
                // request.
                MSDKLogin.onAccountRet(ret, seqID);
            }
        });
    }
}
