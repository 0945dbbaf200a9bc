package com.tencent.gcloud.msdk.api.login.ui;

/**
 * Keys of the JSON the login screens hand the "Passport" channel (register, bind with a code).
 */
public class MSDKLoginUIConst {
    public static final String MSDK_LOGIN_UI_TYPE = "type";
    public static final String MSDK_LOGIN_UI_ACCOUNT = "account";
    public static final String MSDK_LOGIN_UI_ACCOUNT_TYPE = "accountType";
    public static final String MSDK_LOGIN_UI_PASSWORD = "password";
    public static final String MSDK_LOGIN_UI_VERIFYCODE = "verifyCode";
    public static final String MSDK_LOGIN_UI_ISNEEDVERIFY = "isNeedVerify";
    public static final String MSDK_LOGIN_UI_LANGUAGE_TYPE = "langType";
    public static final String MSDK_LOGIN_UI_IS_RECEIVE_EMAIL = "isReceiveEmail";
    public static final String MSDK_LOGIN_UI_EXTRAJSON = "extraJson";
}
