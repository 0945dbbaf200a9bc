/*
 * Stand-in for the QQ SDK's API object (obfuscated name c, members as the code calls them). The
 * QQ SDK is a sign-in service that is not rebuilt here: login starts an Intent to the QQ app
 * (package com.tencent.mobileqq) for result 11101, share to QQ for 10103 and to QZone for 10104
 * (the Bundle as extras, action share / qzone_share / qzone_publish; add friend with no result),
 * and the Intent the QQ app answers with is
 * turned into the listener's reply: onComplete with a JSONObject of its extras (RESULT_OK),
 * onCancel (RESULT_CANCELED) or onError (any other result code, extras error_code / error_msg).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

public class c {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String TIM_PACKAGE = "com.tencent.tim";
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_SHARE_QQ = 10103;
    public static final int REQUEST_SHARE_QZONE = 10104;

    private final String appId;
    private String openId;
    private String accessToken;
    private String expires;

    private c(String appId, Context context) {
        this.appId = appId;
    }

    /** createInstance */
    public static c a(String appId, Context context) {
        return new c(appId, context);
    }

    /** Turns the QQ app's answer to a request of this SDK into the listener's reply. */
    public static boolean a(int requestCode, int resultCode, Intent data, b listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_SHARE_QQ && requestCode != REQUEST_SHARE_QZONE
                || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            JSONObject json = new JSONObject();
            Bundle extras = data.getExtras();
            for (String key : extras.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(extras.get(key)));
                } catch (Exception e) {
                    listener.onError(new d(-4, "bad reply", e.getMessage()));
                    return true;
                }
            }
            listener.onComplete(json);
        } else {
            int code = data == null ? resultCode : data.getIntExtra("error_code", resultCode);
            String msg = data == null ? "no reply" : data.getStringExtra("error_msg");
            listener.onError(new d(code, msg, "resultCode " + resultCode));
        }
        return true;
    }

    private static boolean installed(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** isQQInstalled */
    public boolean b(Activity activity) {
        return installed(activity, QQ_PACKAGE);
    }

    /** QQ or TIM installed */
    public boolean a(Activity activity) {
        return installed(activity, QQ_PACKAGE) || installed(activity, TIM_PACKAGE);
    }

    /** releaseResource */
    public void a() {
        openId = null;
        accessToken = null;
        expires = null;
    }

    /** setOpenId */
    public void a(String openId) {
        this.openId = openId;
    }

    /** setAccessToken */
    public void a(String token, String expires) {
        this.accessToken = token;
        this.expires = expires;
    }

    /** login: asks the QQ app to sign the user in for this app id and scope. */
    public void a(Activity activity, String scope, b listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        request(activity, ACTION_LOGIN, params, REQUEST_LOGIN, listener);
    }

    /** shareToQQ */
    public void a(Activity activity, Bundle params, b listener) {
        request(activity, "com.tencent.tauth.action.SHARE", params, REQUEST_SHARE_QQ, listener);
    }

    /** shareToQzone */
    public void b(Activity activity, Bundle params, b listener) {
        request(activity, "com.tencent.tauth.action.QZONE_SHARE", params, REQUEST_SHARE_QZONE, listener);
    }

    /** publishToQzone */
    public void c(Activity activity, Bundle params, b listener) {
        request(activity, "com.tencent.tauth.action.QZONE_PUBLISH", params, REQUEST_SHARE_QZONE, listener);
    }

    /** makeFriend: no answer comes back. */
    public void a(Activity activity, Bundle params) {
        request(activity, "com.tencent.tauth.action.ADD_FRIEND", params, -1, null);
    }

    private void request(Activity activity, String action, Bundle params, int requestCode, b listener) {
        Intent intent = new Intent(action);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("client_id", appId);
        if (openId != null) {
            intent.putExtra("openid", openId);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new d(-1, "QQ is not installed", e.getMessage()));
            }
        }
    }

    /** logout: drops the token. */
    public void a(Context context) {
        a();
    }
}
