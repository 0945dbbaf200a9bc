/*
 * Inflates the verify-code page from a ViewStub and shows the email address the code was sent to.
 * From that page the user can confirm the typed code or ask for a new one. Confirm builds a JSON
 * payload from the code, the email, the configured language and the checkbox state, and passes it
 * to MSDKPlatform.Login.bind under "Passport" before notifying the listener. Resend asks
 * MSDKPlatform.Account for a new code and runs a countdown in the resend text. The public setters
 * check their views for null, but setVisibility does not, so it must not be called after
 * destroyView has cleared the layout.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONObject;

// 输入验证码的Layout
public class MSDKBindUIEnterVerifyCodeLayout {
    private Activity mActivity;
    private ViewStub mEnterVerifyCodeViewStub;
    private ViewGroup mEnterVerifyCodeLayout;
    private CheckBox mReceiveEmailChekbox;
    private ViewGroup mReceiveEmailCheckBoxGroup;
    private TextView mResendTextView;
    private Button mConfirmButton;
    /**
     * The running resend countdown, or null; cancelTimer clears it before a new one starts, so at
     * most one timer writes to the resend text.
     */
    private CountDownTimer mTimer;
    /**
     * Countdown length in seconds; it is multiplied by 1000 when the timer is built.
     */
    private int mCountDownTime;
    private MSDKVerifyCodeView mVerifyCodeView;
    /**
     * The code read from the input view on the last confirm tap, after any trimming to the
     * configured length.
     */
    private String mEnteredVerifyCode = "";
    private TextView mVerifyCodeSentTextView;
    private TextView mVerifyCodeNoticeTextView;
    private RelativeLayout mBindEnterVerifyCodeHomeLayout;
    private boolean isInputCompleted;
    private String mEmailAccount;
    /**
     * May stay null; confirm checks it before calling onConfirmButtonClick.
     */
    private OnClickListener listener;

    public interface OnClickListener {
        void onConfirmButtonClick();
    }

    /**
     * This and the setters below do nothing once destroyView has nulled their view.
     */
    public void setReceiveEmailGroupVisible(int visible) {
        if (mReceiveEmailCheckBoxGroup != null) {
            mReceiveEmailCheckBoxGroup.setVisibility(visible);
        }
    }

    public void setVerifyCodeNoticeText(String notice) {
        if (mVerifyCodeNoticeTextView != null) {
            mVerifyCodeNoticeTextView.setText(notice);
        }
    }

    public void showEnterVerifyCodeHome(int visible) {
        if (mBindEnterVerifyCodeHomeLayout != null) {
            mBindEnterVerifyCodeHomeLayout.setVisibility(visible);
        }
    }

    public void showVerifyCodeNotice(int visible) {
        if (mVerifyCodeNoticeTextView != null) {
            mVerifyCodeNoticeTextView.setVisibility(visible);
        }
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * 邮箱登录小视图
     */
    public MSDKBindUIEnterVerifyCodeLayout(Activity context, ViewStub enterVerifyCodeViewStub
            , int time, String email) {
        mActivity = context;
        mCountDownTime = time;
        mEmailAccount = email;
        mEnterVerifyCodeViewStub = enterVerifyCodeViewStub;
        // The layout must be set before inflate, and a ViewStub replaces itself when inflated, so
        // each stub can back only one instance.
        mEnterVerifyCodeViewStub.setLayoutResource(R.layout.layout_msdk_bind_ui_enter_verifycode);

        mEnterVerifyCodeLayout = (ViewGroup) mEnterVerifyCodeViewStub.inflate();
        mReceiveEmailChekbox = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_ui_receive_email_notice_checkbox);
        mVerifyCodeSentTextView = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_verification_sent_notification);
        mVerifyCodeNoticeTextView = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_verify_code_notice);
        mBindEnterVerifyCodeHomeLayout = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_enter_verify_code_home_layout);
        mReceiveEmailCheckBoxGroup = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_receive_email_check_group);

        // This needs mActivity and mVerifyCodeSentTextView, so it must run after both are set
        // above.
        setEmailAccount(email);

        mVerifyCodeView = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_verify_code_layout);
        // Both callbacks are empty; the code is read only when confirm is tapped.
        mVerifyCodeView.setInputCompleteListener(new MSDKVerifyCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {

            }

            @Override
            public void invalidContent() {

            }
        });

        mConfirmButton = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_ui_email_confirm_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try {
                    json.put(MSDKLoginUIConst.MSDK_LOGIN_UI_TYPE, "loginWithCode");
                    mEnteredVerifyCode = mVerifyCodeView.getEditContent();
                    // Empty input only logs and returns, so nothing is bound and the listener is
                    // not called.
                    if (mEnteredVerifyCode == null || mEnteredVerifyCode.isEmpty()) {
                        MSDKLog.d("#### test - please input verifycode");
                        return;
                    }
                    // The length comes from config with a default of 6; below 6 only the first N
                    // characters are kept, e.g. length 4 turns "123456" into "1234".
                    int verifyCodeLength = IT.getConfig(MSDKBindUI.MSDK_BIND_UI_VERIFY_CODE_LENGTH, 6);
                    if(verifyCodeLength < 6) {
                        mEnteredVerifyCode = mEnteredVerifyCode.substring(0, verifyCodeLength);
                    }
                    // The code is sent as an integer; text that does not parse throws and is
                    // caught below, which logs and returns without binding.
                    json.put(MSDKLoginUIConst.MSDK_LOGIN_UI_VERIFYCODE, Integer.parseInt(mEnteredVerifyCode));
                    json.put(MSDKLoginUIConst.MSDK_LOGIN_UI_ACCOUNT, mEmailAccount);
                    json.put(MSDKLoginUIConst.MSDK_LOGIN_UI_ACCOUNT_TYPE, 1);
                    String langType = IT.getConfig(MSDKBindUI.MSDK_BIND_UI_LANG_TYPE_PARAM, "en_US");
                    json.put(MSDKLoginUIConst.MSDK_LOGIN_UI_LANGUAGE_TYPE, langType);
                    // The checkbox maps to 1 when checked and 0 otherwise.
                    if(mReceiveEmailChekbox.isChecked()) {
                        json.put(MSDKLoginUIConst.MSDK_LOGIN_UI_IS_RECEIVE_EMAIL, 1);
                    } else {
                        json.put(MSDKLoginUIConst.MSDK_LOGIN_UI_IS_RECEIVE_EMAIL, 0);
                    }
                } catch (Exception ex) {
                    MSDKLog.e("parse json error: " + ex.getMessage());
                    return;
                }
                // This is reached only after every field went into the JSON; the listener is told
                // after the bind call.
                MSDKPlatform.Login.bind("Passport", "", "", json.toString());
                if(listener != null) {
                    listener.onConfirmButtonClick();
                }
            }
        });

        mResendTextView = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_resend);
        mResendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MSDKLog.d("resend verify code button clicked");
                String langType = IT.getConfig(MSDKBindUI.MSDK_BIND_UI_LANG_TYPE_PARAM, "en_US");
                MSDKPlatform.Account.requestVerifyCode("Passport", mEmailAccount, 2, 1, langType, "", "");
                if (mResendTextView != null) {
                    // add countdown for verifycode
                    cancelTimer();
                    // Ticks come every second and show whole seconds left by integer division;
                    // with time 60, a tick at 59999 ms shows "59".
                    mTimer = new CountDownTimer(mCountDownTime * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The null check keeps a tick from touching the view after
                            // destroyView.
                            if (mResendTextView != null)
                                mResendTextView.setText(millisUntilFinished / 1000 + "");
                        }

                        @Override
                        public void onFinish() {
                            if (mResendTextView != null) {
                                // When the countdown ends, the label goes back to the resend
                                // string.
                                mResendTextView.setText(R.string.msdk_bind_resend);
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * The address the code was sent to: shown on the page and bound with the entered code.
     */
    public void setEmailAccount(String email) {
        mEmailAccount = email;
        // The notice string is formatted with the address, and the address is then found in the
        // result so that only it is coloured.
        String str = String.format(mActivity.getResources().getString(R.string.msdk_bind_verification_sent_notification), mEmailAccount);
        int color = mActivity.getResources().getColor(R.color.msdk_clickable_text_color_2d98d3);
        int start = str.indexOf(String.valueOf(mEmailAccount));
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        // The span covers exactly the address characters; SPAN_EXCLUSIVE_INCLUSIVE would also
        // colour text inserted right after its end.
        style.setSpan(span, start, start + mEmailAccount.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mVerifyCodeSentTextView.setText(style);
    }

    /**
     * Safe to call repeatedly; a second call finds mTimer null and does nothing.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void destroyView() {
        // The timer is stopped first so no tick or finish runs against the views being released.
        cancelTimer();
        mEmailAccount = null;
        mActivity = null;
        mEnterVerifyCodeViewStub = null;
        mEnterVerifyCodeLayout = null;
        mReceiveEmailChekbox = null;
        mReceiveEmailCheckBoxGroup = null;
        mConfirmButton = null;
        mResendTextView = null;
        mVerifyCodeView = null;
        mBindEnterVerifyCodeHomeLayout = null;
        mVerifyCodeNoticeTextView = null;
    }

    public void setVisibility(int v) {
        mEnterVerifyCodeLayout.setVisibility(v);
    }
}
