/*
 * One shared instance runs one QR login at a time. getInstance sets the caller's sequence id, and
 * showQRCode closes any earlier window and auth, checks the activity and the WeChat app id, starts
 * QRCodeAuth with this object as listener and opens the dialog. The listener callbacks update the
 * code image and the status texts while a dialog is open. onFinish or a cancel closes everything
 * and reports a result.
 */
package com.tencent.gcloud.msdk.qrcode;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.a.a.qrcode.QRCodeAuth;
import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.wechat.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WeChat QR-code login window: shows the code to scan with WeChat on a phone and how far the
 * scan is. The auth code that comes back is a WeChat login's channel token (109); a refusal or
 * a closed window is a login error (101).
 */
public class QRLogin implements QRCodeAuth.Listener {
    private static QRLogin sInstance;

    private String mSeqID;
    private Dialog mDialog;
    private ImageView mCodeView;
    private TextView mStatusView;
    private TextView mPromptView;

    /**
     * The latest caller's seqID replaces the earlier one, so every result from now on is reported
     * under it.
     */
    public static synchronized QRLogin getInstance(String seqID) {
        if (sInstance == null) {
            sInstance = new QRLogin();
        }
        sInstance.mSeqID = seqID;
        return sInstance;
    }

    public void showQRCode(String nonceStr, String timestamp, String signature, String extraScope) {
        MSDKLog.d("[ " + mSeqID + " ] showQRCode nonceStr : " + nonceStr + ", timestamp : " + timestamp);
        // An earlier auth and window are stopped first, so a new login replaces the old one
        // instead of stacking windows.
        close();
        Activity activity = MSDKPlatform.getActivityCur();
        String appId = IT.getConfig(WeChatAgentActivity.WECHAT_APP_ID, "");
        // Extra scopes come after the base scope: extraScope "a" gives "snsapi_login,a".
        String scope = IT.isNonEmpty(extraScope) ? "snsapi_login," + extraScope : "snsapi_login";
        // Without an activity or app id, no auth starts; 101 gets retCode 17, "not initialized" in
        // IT.getRetMsg.
        if (activity == null || IT.isEmpty(appId)) {
            report(new MSDKLoginRet(MSDKLogin.METHOD_LOGIN, 17, 13, "make sure WECHAT_APP_ID in 'assets/MSDKConfig.ini'"));
            return;
        }
        // false means the auth could not start; 101 gets retCode 11 and no window is shown.
        if (!QRCodeAuth.auth(appId, scope, nonceStr, timestamp, signature, this)) {
            report(new MSDKLoginRet(MSDKLogin.METHOD_LOGIN, 11, -1, "QR code request is incomplete"));
            return;
        }
        mDialog = new Dialog(activity);
        mDialog.setContentView(R.layout.com_tencent_msdk_qrcode_window);
        mCodeView = mDialog.findViewById(R.id.qrcode_iv);
        mStatusView = mDialog.findViewById(R.id.qrcode_status_tv);
        mPromptView = mDialog.findViewById(R.id.qrcode_status_tv_prompt);
        // The button cancels the dialog, so it takes the same path as Back: the cancel listener
        // closes everything and reports 2, "user cancelled".
        mDialog.findViewById(R.id.qrcode_bt).setOnClickListener(v -> mDialog.cancel());
        mDialog.setOnCancelListener(d -> {
            MSDKLog.d("[ " + mSeqID + " ] QR code window closed");
            close();
            report(new MSDKLoginRet(MSDKLogin.METHOD_LOGIN, 2));
        });
        mDialog.show();
    }

    @Override
    public void onQRCode(Bitmap image) {
        // mDialog is null once close has run, so an image or status that arrives after the window
        // is gone is dropped.
        if (mDialog != null) {
            mCodeView.setImageBitmap(image);
            mStatusView.setText(R.string.wx_qrcode_status_ready);
            mPromptView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScanned() {
        if (mDialog != null) {
            mStatusView.setText(R.string.wx_qrcode_status_scanned);
            mPromptView.setText(R.string.wx_qrcode_status_scanned_prompt);
            mPromptView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinish(int errCode, String authCode, String openId) {
        MSDKLog.d("[ " + mSeqID + " ] QR code login finished : " + errCode);
        // Closed before the result is checked, so the window goes away on both success and
        // failure.
        close();
        if (errCode != 0) {
            // errCode -4 becomes 26, "user denied" in IT.getRetMsg; any other non-zero code
            // becomes 9999. The raw errCode goes into the result as well.
            report(new MSDKLoginRet(MSDKLogin.METHOD_LOGIN, errCode == -4 ? 26 : 9999, errCode, "wechat qrcode login error"));
            return;
        }
        MSDKLoginPluginInfo info = new MSDKLoginPluginInfo(MSDKLogin.METHOD_LOGIN);
        info.channel = "WeChat";
        info.channelID = 1;
        info.channelOpenID = openId;
        try {
            // pluginData carries the auth code as JSON text, e.g. {"code":"<authCode>"}; 109 is
            // sent even if building it failed.
            info.pluginData = new JSONObject().put("code", authCode).toString();
        } catch (JSONException e) {
            MSDKLog.e("[ " + mSeqID + " ] QR code login result error : " + e.getMessage());
        }
        IT.onPluginRetCallback(109, info, mSeqID);
    }

    private void report(MSDKLoginRet ret) {
        IT.onPluginRetCallback(101, ret, mSeqID);
    }

    private void close() {
        QRCodeAuth.stop(this);
        if (mDialog != null) {
            // Removed before dismissing, so a later cancel of this old dialog cannot report a
            // second result; mDialog is then cleared for the null checks in the callbacks.
            mDialog.setOnCancelListener(null);
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
