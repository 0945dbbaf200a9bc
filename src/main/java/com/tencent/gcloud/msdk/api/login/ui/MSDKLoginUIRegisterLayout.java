/*
 * Builds the register-account form by inflating a layout into a given ViewStub and routing its
 * send-code and register buttons to this object's onClick. Sending a code checks whether the
 * account text is an email or a mobile number, asks the platform for a code of that kind, and
 * disables the send button while a CountDownTimer counts down on it. Registering checks the code,
 * then the account, then both passwords, and passes them as JSON to the platform login call with
 * type "register". Each failed check shows a toast through the shared MSDKLoginUIToast and stops
 * there. An optional listener is told once each request has been issued, and destoryView drops the
 * view references, after which the text getters return "".
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click listener for both of its buttons, and onClick tells them apart by view
 * id.
 */
public class MSDKLoginUIRegisterLayout implements View.OnClickListener {

    private Activity mActivity;
    /**
     * Length of the send-code countdown in whole seconds, multiplied by 1000 for the timer and
     * shown directly as the first label, e.g. 60 shows "60s".
     */
    private int mCountDownTime;
    private MSDKLoginUIClearableEditTextView mEnterMobileEmailEditText;
    private MSDKLoginUIEditTextView mEnterPasswordEditText;
    private MSDKLoginUIEditTextView mEnterPasswordAgainEditText;
    private MSDKLoginUIEditTextView mEnterVerificationCodeEditText;
    private Button mSendVerificationCodeButton;
    /**
     * Optional; when null, clicks still run their platform requests and a log line takes the place
     * of the callback.
     */
    private OnClickListener listener;
    private Button mRegisterAccountButton;
    /**
     * Holds the latest countdown so cancelTimer can stop it; each accepted send-code click
     * replaces it with a new timer.
     */
    private CountDownTimer timer;
    private ViewGroup mRegisterAccountLayout;
    private ViewStub mRegisterAccountViewStub;

    public MSDKLoginUIRegisterLayout(final Activity cActivity, final ViewStub aEditStub, final int cCountdownTime) {
        mActivity = cActivity;
        mCountDownTime = cCountdownTime;
        mRegisterAccountViewStub = aEditStub;

        // The layout must be set before inflate, and inflate swaps the stub out of its parent for
        // the inflated view, so a ViewStub can back only one instance of this class.
        mRegisterAccountViewStub.setLayoutResource(R.layout.layout_msdk_register_account);
        mRegisterAccountLayout = (ViewGroup) mRegisterAccountViewStub.inflate();

        mEnterMobileEmailEditText = mRegisterAccountLayout.findViewById(R.id.msdk_register_enter_mobile_email);
        mEnterPasswordEditText = mRegisterAccountLayout.findViewById(R.id.msdk_register_enter_password);
        // Both password boxes mask their input; the account and code boxes keep whatever input
        // type the layout gives them.
        mEnterPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mEnterPasswordAgainEditText = mRegisterAccountLayout.findViewById(R.id.msdk_register_enter_password_again);
        mEnterPasswordAgainEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mEnterVerificationCodeEditText = mRegisterAccountLayout.findViewById(R.id.msdk_register_enter_verfication_code);

        mSendVerificationCodeButton = mRegisterAccountLayout.findViewById(R.id.msdk_register_send_verification_code);
        mSendVerificationCodeButton.setOnClickListener(this);

        mRegisterAccountButton = mRegisterAccountLayout.findViewById(R.id.msdk_register_account_register_button);
        mRegisterAccountButton.setOnClickListener(this);
    }

    /**
     * Stops a running countdown early and puts the send button straight into the enabled resend
     * state that onFinish would reach; called before any send, it skips the cancel but still sets
     * the resend text.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (mSendVerificationCodeButton != null) {
            mSendVerificationCodeButton.setEnabled(true);
            String tips = mActivity.getResources().getString(R.string.resend_verification_code);
            mSendVerificationCodeButton.setText(tips);
        }
    }

    /**
     * Dereferences each box without a null check, so it is only for use before destoryView.
     */
    public void clearAllEditTextContents() {
        mEnterMobileEmailEditText.setText("");
        mEnterPasswordEditText.setText("");
        mEnterPasswordAgainEditText.setText("");
        mEnterVerificationCodeEditText.setText("");
    }
    
    /**
     * Button listeners are detached so the buttons no longer point back to this object; a
     * countdown still running afterwards finds mSendVerificationCodeButton null in onTick and
     * onFinish and changes nothing.
     */
    public void destoryView() {

        MSDKLog.d("MSDKLoginUIRegisterLayout destroyed.");

        mEnterMobileEmailEditText = null;
        mEnterPasswordEditText = null;
        mEnterPasswordAgainEditText = null;
        mEnterVerificationCodeEditText = null;

        if (mSendVerificationCodeButton != null) {
            mSendVerificationCodeButton.setOnClickListener(null);
            mSendVerificationCodeButton = null;
        }

        if (mRegisterAccountButton != null) {
            mRegisterAccountButton.setOnClickListener(null);
            mRegisterAccountButton = null;
        }
        
        mRegisterAccountLayout = null;
        mRegisterAccountViewStub = null;
    }
    
    /**
     * This getter and the three below return the box text, or "" once destoryView has set the
     * field to null.
     */
    public String getLoginPassword() {
        String password = "";
        if ( mEnterPasswordEditText != null ) {
            password = mEnterPasswordEditText.getText().toString();
        }
        return password;
    }

    public String getLoginPasswordAgain() {
        String password = "";
        if ( mEnterPasswordAgainEditText != null ) {
            password = mEnterPasswordAgainEditText.getText().toString();
        }
        return password;
    }

    public String getMobileEmailText() {
        String mobileEmail = "";
        if ( mEnterMobileEmailEditText != null ) {
            mobileEmail = mEnterMobileEmailEditText.getText().toString();
        }
        return mobileEmail;
    }

    public String getVerificationCode() {
        String verificationCode = "";
        if ( mEnterVerificationCodeEditText != null ) {
            verificationCode = mEnterVerificationCodeEditText.getText().toString();
        }
        return verificationCode;
    }

    /**
     * All four boxes are read up front for both buttons, so the edit-text fields must still be set
     * when a click arrives.
     */
    @Override
    public void onClick(View aView) {

        int resId = aView.getId();

        // 获取输入框中的账号密码，输入框需要保持只有一个，不能重复出现
        String userName = mEnterMobileEmailEditText.getText().toString();
        String password = mEnterPasswordEditText.getText().toString();
        String passwordAgain = mEnterPasswordAgainEditText.getText().toString();
        String vcode = mEnterVerificationCodeEditText.getText().toString();

        if (R.id.msdk_register_send_verification_code == resId) {

            // 邮箱或者手机都为空时，直接返回
            if (IT.isEmpty(userName)) {
                MSDKLog.d("the input account is empty");

                // 展示toast
                int rString = ResourceUtil.getStringId(mActivity, "please_enter_mobile_email");
                String toast = mActivity.getResources().getString(rString);
                MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                return;
            }

            // 判断输入的是否为有效邮箱或电话
            String type = "";
            // Email is checked before mobile, so text that both checks accept is treated as an
            // email.
            if (MSDKLoginUIUtils.isValidEmail(userName)) {
                // 有效邮箱
                type = "Email";
                MSDKLog.d("the input is valid email: " + userName);
            } else if (MSDKLoginUIUtils.isValidMobile(userName)) {
                // 有效手机号
                type = "SMS";
                MSDKLog.d("the input is valid mobile number: " + userName);
            } else {
                MSDKLog.d("the email or mobile number is invalid: " + userName);
                int rString = ResourceUtil.getStringId(mActivity, "please_enter_valid_email_mobile_number");
                String toast = mActivity.getResources().getString(rString);
                MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                return;
            }

            // This JSON stays empty and goes as the last argument of requestVerifyCode; the fourth
            // argument is 2 for a mobile number and 1 for an email.
            JSONObject jsonObject = new JSONObject();

            // 请求发送验证码
            MSDKPlatform.Account.requestVerifyCode("Passport", userName, 0, type.equals("SMS") ? 2 : 1, "en", "", jsonObject.toString());

            // 获取验证码按钮保持禁用状态且倒计时
            mSendVerificationCodeButton.setEnabled(false);
            // The label is set before the timer starts so the full count shows at once, e.g. 60
            // gives "60s".
            mSendVerificationCodeButton.setText(mCountDownTime + "s");
            // Timer length is mCountDownTime seconds in milliseconds with one tick per second,
            // e.g. 60 gives 60000 ms.
            timer = new CountDownTimer(mCountDownTime * 1000, 1000) {

                @Override
                public void onFinish() {

                    // 倒计时完成，重置为初始状态
                    if (mSendVerificationCodeButton != null) {
                        mSendVerificationCodeButton.setEnabled(true);
                        int resID = ResourceUtil.getStringId(mActivity, "resend_verification_code");
                        String tips = mActivity.getResources().getString(resID);
                        mSendVerificationCodeButton.setText(tips);
                    }
                }

                @Override
                public void onTick(long millisUtilFinished) {

                    // 更新倒计时
                    if (mSendVerificationCodeButton != null) {
                        // Integer division truncates, so 59400 ms left shows "59s".
                        mSendVerificationCodeButton.setText(millisUtilFinished / 1000 + "s");
                    }
                }
            };
            // The button stays disabled until onFinish or cancelTimer enables it again, which
            // blocks repeat requests during the countdown.
            timer.start();

            // Reached only after the request has been issued and the countdown started; every
            // failed input check returns before this point.
            if (listener == null) {
                MSDKLog.d("Please set MSDKLoginUIMobileEmailLayout.OnClickListener if you want to handle the click event");
            } else {
                listener.onSendVerificationButtonClick();
            }

        } else if (R.id.msdk_register_account_register_button == resId) {

            // 先判断验证码是否有效
            int vcode_int;
            // The code is checked first, so when several fields are wrong the user sees the code
            // error before any account or password error.
            if (IT.isEmpty(vcode)) {
                MSDKLog.d("the verification code is empty");
                int rString = ResourceUtil.getStringId(mActivity, "please_enter_verification_code");
                String toast = mActivity.getResources().getString(rString);
                MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                return;
            } else {
                try {
                    // parseInt rejects non-digits, e.g. "12a4" fails and shows the correct-code
                    // toast, while "1234" becomes 1234 and is stored below as a number.
                    vcode_int = Integer.parseInt(vcode);
                } catch (NumberFormatException e) {
                    MSDKLog.d("verification code string to int error: " + e.getMessage());
                    int rString = ResourceUtil.getStringId(mActivity, "please_enter_correct_verification_code");
                    String toast = mActivity.getResources().getString(rString);
                    MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                    return;
                }
            }

            // 判断当前账号是手机号还是邮箱
            String type = "";
            // Same email-before-mobile order as the send branch; the chosen type becomes the
            // account-type value of 2 or 1 in the JSON below.
            if (IT.isEmpty(userName)) {
                // 邮箱或者手机都为空时，直接返回
                MSDKLog.d("the input account is empty");
                int rString = ResourceUtil.getStringId(mActivity, "please_enter_mobile_email");
                String toast = mActivity.getResources().getString(rString);
                MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                return;
            } else if (MSDKLoginUIUtils.isValidEmail(userName)) {
                // 有效邮箱
                type = "Email";
                MSDKLog.d("the input is valid email: " + userName);
            } else if (MSDKLoginUIUtils.isValidMobile(userName)) {
                // 有效手机号
                type = "SMS";
                MSDKLog.d("the input is valid mobile number: " + userName);
            } else {
                MSDKLog.d("the email or mobile number is invalid: " + userName);
                int rString = ResourceUtil.getStringId(mActivity, "please_enter_valid_email_mobile_number");
                String toast = mActivity.getResources().getString(rString);
                MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                return;
            }

            // 再判断密码是否已输入，及两次密码输入是否相同
            if (IT.isEmpty(password)) {
                MSDKLog.d("the input password is empty");
                int rString = ResourceUtil.getStringId(mActivity, "please_enter_login_password");
                String toast = mActivity.getResources().getString(rString);
                MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                return;
            } else if (IT.isEmpty(passwordAgain)) {
                MSDKLog.d("the input password again is empty");
                int rString = ResourceUtil.getStringId(mActivity, "please_enter_login_password_again");
                String toast = mActivity.getResources().getString(rString);
                MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                return;
            } else if ((password.length() < 8) || (passwordAgain.length() < 8)) {
                MSDKLog.d("the input password is too short");
                int rString = ResourceUtil.getStringId(mActivity, "please_enter_login_password");
                String toast = mActivity.getResources().getString(rString);
                MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                return;
            } else if (!password.equals(passwordAgain)) {
                int rString = ResourceUtil.getStringId(mActivity, "two_password_are_different");
                String toast = mActivity.getResources().getString(rString);
                MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                return;
            }

            // 封装登录所需要参数信息
            JSONObject jsonObject = new JSONObject();
            // A JSONException is only printed, so login is still called with whatever keys were
            // added before it.
            try {
                jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_TYPE, "register");
                jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_ACCOUNT, userName);
                jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_PASSWORD, password);
                jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_VERIFYCODE, vcode_int);
                jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_ISNEEDVERIFY, 1);
                jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_EXTRAJSON, "");
                jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_ACCOUNT_TYPE, type.equals("SMS") ? 2 : 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 调用登录接口
            MSDKPlatform.Login.login("Passport", "", "", jsonObject.toString());

            // Called once the login request has been sent; the callback carries no result, so the
            // login outcome does not arrive through this listener.
            if (listener == null) {
                MSDKLog.d("Please set MSDKLoginUIMobileEmailLayout.OnClickListener if you want to handle the click event");
            } else {
                listener.onRegisterAccountButtonClick();
            }
        }
    }

    /**
     * May be set or replaced at any time, because each click reads the current value; null turns
     * the callback back into a log line.
     */
    public void setListener(OnClickListener aListener) {
        listener = aListener;
    }

    /**
     * Expects a View visibility constant such as View.GONE; the layout field is null after
     * destoryView.
     */
    public void setVisibility(int aVisibility) {
        mRegisterAccountLayout.setVisibility(aVisibility);
    }

    /**
     * Neither callback carries data; each only signals that the matching request has been sent.
     */
    public interface OnClickListener {
        void onSendVerificationButtonClick();
        void onRegisterAccountButtonClick();
    }
}
