/*
 * Runs an email-binding flow on top of the current activity. openBindUI reads the engine mode and
 * the terms and privacy URLs, then initBindUIView inflates the container and shows it in one of
 * two ways: added to the activity's content view, or inside a full-screen transparent dialog. The
 * Next button checks the email format and starts an asynchronous register-status query. Its result
 * arrives in checkHandleAccountRetInBindUI, which either shows a notice or requests a verification
 * code and switches to the verify-code page. checkHandleInBindUI then reacts to the bind result,
 * and destroyBindUIView ends the flow; isBindUIOpen gates both callbacks.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.account.MSDKAccount;
import com.tencent.gcloud.msdk.api.account.MSDKAccountRet;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

public class MSDKBindUI implements MSDKBindUIEnterVerifyCodeLayout.OnClickListener {
    // LoginUI view 容器
    private ViewGroup mBindUIContainerLayout;
    /**
     * Success panel inside the container, made visible by checkHandleInBindUI once a bind returns
     * retCode 0.
     */
    private ViewGroup mBindUISuccessLayout;
    // parent layout
    private ViewGroup mParentLayout;
    // 当前view
    private ViewGroup mCurrentView;
    // bind ui 容器
    private MSDKBindUIDialog mBindUIContainerDialog;
    // button控件
    private RelativeLayout mBackButton, mCloseButton;

    // 输入email界面
    private ViewGroup mBindUIEnterEmailLayout;
    /**
     * Its watcher switches between italic and normal text and gates mNextButton; the text is read
     * again when requesting the code and when building the verify-code page.
     */
    private EditText mEmailEditText;
    /**
     * Shared error line for the email page, shown for a malformed email, an already registered
     * account, or a failed account call with the returned message.
     */
    private TextView mNoticeTextView;
    /**
     * Set INVISIBLE, so it still takes space, when shouldShowCheckboxGroup is false.
     */
    private ViewGroup mTermsPolicyCheckGroup;
    private TextView mTermsAndPolicyTextView;
    /**
     * Looked up only when shouldShowCheckboxGroup is true and stays null otherwise, so any code
     * that reads it must check that flag first.
     */
    private CheckBox mPolicyCheckBox;
    private Button mNextButton;

    // 输入验证码界面
    private MSDKBindUIEnterVerifyCodeLayout mBindUIEnterVerifyCodeLayout;


    // 会话序列号
    private String mSeqId;
    // 是否已经收到邮件
    private boolean mIsAlreadyReceiveEmail;
    /**
     * Email the last verification code was sent to, captured on each successful request and handed
     * to the verify-code layout.
     */
    private String mEmailAccount;

    // 参数
    private Activity mActivity;
    /**
     * Config keys for IT.getConfig: the language key falls back to en_US and the two URL keys fall
     * back to an empty string.
     */
    public static String MSDK_BIND_UI_LANG_TYPE_PARAM = "MSDK_BIND_UI_LANG_TYPE_PARAM";
    public static String MSDK_BIND_UI_TERMS_OF_SERVICES_URL = "MSDK_BIND_UI_TERMS_OF_SERVICES_URL";
    public static String MSDK_BIND_UI_PRIVACY_POLICY_URL = "MSDK_BIND_UI_PRIVACY_POLICY_URL";
    public static String MSDK_BIND_UI_VERIFY_CODE_LENGTH = "MSDK_BIND_UI_VERIFY_CODE_LENGTH";

    // bindui标记
    private boolean isBindUIOpen = false;
    /**
     * Chooses the display path: true shows the container in a dialog, false adds it to the
     * activity content view. openBindUI overwrites it from the login params' extra JSON each time.
     */
    private boolean isUE4Engine =  true;
    /**
     * True only when both URLs are set and neither is empty or NONE. When true, the checkbox must
     * also be ticked before Next is enabled.
     */
    private boolean shouldShowCheckboxGroup;
    private String  termsUrl       = "";
    private String  privacyUrl     = "";

    /**
     * Key inside MSDKLoginParams.extraJson that is read into isUE4Engine.
     */
    public static final String MSDK_BIND_UI_IS_UE4_ENGINE  = "isUE4Engine";

    /**
     * Tears down whichever display path initBindUIView used and drops the view references, so the
     * next open inflates fresh views. Called from the close button and from the timer that runs
     * after a successful bind.
     */
    private void destroyBindUIView() {
        // 如果此时还有虚拟键盘显示则隐藏掉虚拟键盘
        if (mActivity != null) {
            InputMethodManager im = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                im.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }

        // 移除bind ui view
        if (!isUE4Engine) {
            MSDKLog.d("destroyBindUIView - Unity implementation");
            // unity移除方式
            if (mParentLayout != null) {
                // The container is detached from the host content frame first, then its children
                // are cleared.
                mParentLayout.removeView(mCurrentView);
            }
            if (mCurrentView != null) {
                mCurrentView.removeAllViews();
            }
        } else {
            MSDKLog.d("destroyBindUIView - UE4 implementation");
            // ue4 移除方式
            if (mBindUIContainerDialog != null) {
                mBindUIContainerDialog.dismiss();
            }
        }

        // reset bind ui views
        if (!isUE4Engine) {
            MSDKLog.d("destroyBindUIView - Unity implementation");
            // Clearing these makes initBindUIView look up the content frame again on the next
            // open.
            mCurrentView = null;
            mParentLayout = null;
        } else {
            MSDKLog.d("destroyBindUIView - UE4 implementation");
            mBindUIContainerDialog = null;
        }

        // Lets the verify-code layout release its own views before its reference is dropped; a
        // later successful code request rebuilds it from the stub.
        if (mBindUIEnterVerifyCodeLayout != null) {
            mBindUIEnterVerifyCodeLayout.destroyView();
        }

        mCloseButton = null;
        // initBindUIView inflates only when this is null, so nulling it is what forces a fresh
        // container on the next open.
        mBindUIContainerLayout = null;
        mNextButton = null;
        mEmailEditText = null;
        mNoticeTextView = null;
        mBindUIEnterVerifyCodeLayout = null;
        mBindUISuccessLayout = null;

        isBindUIOpen = false;
    }

    /**
     * Builds and shows the email page. It must run after openBindUI has set isUE4Engine,
     * shouldShowCheckboxGroup and the URLs, because it branches on all of them.
     */
    private void initBindUIView() {
        MSDKLog.d("initLoginUIView invoked");

        // Binds to whatever activity is current at open time; every resource lookup and the dialog
        // use it.
        setActivity(MSDKPlatform.getActivityCur());

        // bindui 是否被打开
        isBindUIOpen = true;

        LayoutInflater inflater = null;

        if (!isUE4Engine) {
            // unity使用LayoutInflater的from方法获取inflater
            MSDKLog.d("initBindUIView - Unity implementation");
            inflater = LayoutInflater.from(mActivity);
            // 获取parent layout
            if (mParentLayout == null) {
                // android.R.id.content is the activity's content frame, so the container is
                // stacked over the existing content.
                mParentLayout = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            }
        } else {
            MSDKLog.d("initBindUIView - UE4 implementation");
            inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // container layout infalue
        if (mBindUIContainerLayout == null) {
            // Inflated without a parent so it can be attached either to the content frame or to
            // the dialog.
            mBindUIContainerLayout = (ViewGroup)inflater.inflate(R.layout.msdk_bind_ui_container, null, false);
        }

        // 显示bind ui
        if (!isUE4Engine) {
            MSDKLog.d("initBindUIView - Unity implementation");
            // unity实现方式
            mCurrentView = mBindUIContainerLayout;
            mParentLayout.addView(mCurrentView);
            mBindUIContainerLayout.setVisibility(View.VISIBLE);
        } else {
            MSDKLog.d("initBindUIView - UE4 implementation");
            // ue4实现方式
            // 把LoginUI内容容器添加到LoginUI Dialog容器中显示
            mBindUIContainerDialog = new MSDKBindUIDialog(mActivity, R.style.DialogTransparentFullScreen);
            // Not cancelable, so a back press or an outside touch cannot dismiss it; only the
            // close button or the success timer ends the flow.
            mBindUIContainerDialog.setCancelable(false);
            mBindUIContainerDialog.setContentView(mBindUIContainerLayout);
            // 显示UI
            mBindUIContainerDialog.show();
            // 透明度为0，使之背景透明
            mBindUIContainerDialog.getWindow().setDimAmount(0);
        }

        // email 输入文字字体修改
        mEmailEditText = mBindUIContainerLayout.findViewById(R.id.msdk_bind_email_input_edittext);
        // Runs on every edit. Empty text switches to italic; non-empty text switches to normal at
        // the 17.5 dimension. Next is then enabled by the length rule below.
        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (MSDKBindUI.this.mEmailEditText != null) {
                    String emailStr = MSDKBindUI.this.mEmailEditText.getText().toString();
                    if (emailStr != null && !emailStr.isEmpty()) {
                        MSDKBindUI.this.mEmailEditText.setTypeface(null, Typeface.NORMAL);
                        // Given in pixels because getDimension already converts the dimension
                        // resource to pixels.
                        MSDKBindUI.this.mEmailEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                MSDKBindUI.this.mActivity.getResources().getDimension(R.dimen.msdk_bind_ui_text_size_17_5));
                    } else {
                        MSDKBindUI.this.mEmailEditText.setTypeface(null, Typeface.ITALIC);
                    }
                }

                // 当邮箱输入框有内容并且check box被勾选或不显示时可点击next进行下一步验证
                if (!shouldShowCheckboxGroup) {
                    // Without the checkbox group, any non-empty text enables Next: typing "a"
                    // enables it and deleting it disables it again. mNextButton is assigned
                    // further down in initBindUIView, so this relies on no edit arriving before
                    // that.
                    if (MSDKBindUI.this.mEmailEditText.getText().length() > 0) {
                        MSDKBindUI.this.mNextButton.setEnabled(true);
                    } else {
                        MSDKBindUI.this.mNextButton.setEnabled(false);
                    }
                }else {
                    // With the group shown both conditions are needed; the checkbox listener
                    // applies the same rule, so either change updates the button.
                    if(MSDKBindUI.this.mEmailEditText.getText().length() > 0 && MSDKBindUI.this.mPolicyCheckBox.isChecked()) {
                        MSDKBindUI.this.mNextButton.setEnabled(true);
                    } else {
                        MSDKBindUI.this.mNextButton.setEnabled(false);
                    }
                }
            }
        });

        // 输入邮箱提示
        mNoticeTextView = mBindUIContainerLayout.findViewById(R.id.msdk_bind_email_notice_textview);

        mBindUIEnterEmailLayout =  mBindUIContainerLayout.findViewById(R.id.layout_msdk_bind_ui_enter_email);
        mBindUISuccessLayout = mBindUIContainerLayout.findViewById(R.id.msdk_bindui_success_layout);
        // 获取check box group,如果没有配置url，则不显示
        mTermsPolicyCheckGroup = mBindUIContainerLayout.findViewById(R.id.msdk_bind_email_check_group);
        // Builds the combined sentence from a format string and the two link labels, then makes
        // each label clickable and colored.
        if (shouldShowCheckboxGroup) {
            mTermsAndPolicyTextView = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_terms_and_policy_text);
            String resultString = mActivity.getResources().getString(R.string.msdk_bind_and);
            String firstString = mActivity.getResources().getString(R.string.msdk_bind_terms_of_service);
            String secondString = mActivity.getResources().getString(R.string.msdk_bind_privacy_policy);
            // resultString is a format with two slots. The spans below find each label with
            // indexOf, so each label must appear verbatim in the formatted result.
            String targetTextString = String.format(resultString, firstString, secondString);
            // 高亮字体颜色
            final int highlightColorValue = mActivity.getResources().getColor(R.color.msdk_clickable_text_color_2d98d3);
            // indexOf returns the first occurrence, so a label whose text also appears earlier in
            // the sentence gets its span at that earlier spot.
            int clickableTextStartIndex1 = targetTextString.indexOf(firstString);
            int clickableTextStartIndex2 = targetTextString.indexOf(secondString);
            SpannableStringBuilder styledString = new SpannableStringBuilder(targetTextString);

            ClickableSpan clickableWarningText = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    MSDKLog.d("## terms is clicked");
                    // termsUrl is non-empty here, because the group is only built when both URLs
                    // are configured.
                    MSDKPlatform.WebView.openUrl(termsUrl, MSDKWebViewReqInfo.WEBVIEW_SCREEN_DEFAULT, false, true, "", false);
                }
            };
            ClickableSpan clickableWarningText2 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    MSDKLog.d("## policy is clicked");
                    if(!privacyUrl.isEmpty()) {
                        MSDKPlatform.WebView.openUrl(privacyUrl, MSDKWebViewReqInfo.WEBVIEW_SCREEN_DEFAULT, false, true, "", false);
                    }
                }
            };

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at its
            // edges.
            styledString.setSpan(clickableWarningText,
                    clickableTextStartIndex1, clickableTextStartIndex1 + firstString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledString.setSpan(clickableWarningText2,
                    clickableTextStartIndex2, clickableTextStartIndex2 + secondString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Because super is not called, this span only sets the highlight color; the underline
            // comes from ClickableSpan's default drawing.
            UnderlineSpan underlineSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(highlightColorValue);
                }
            };
            styledString.setSpan(underlineSpan,
                    clickableTextStartIndex1, clickableTextStartIndex1 + firstString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            UnderlineSpan underlineSpan2 = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(highlightColorValue);
                }
            };

            styledString.setSpan(underlineSpan2,
                    clickableTextStartIndex2, clickableTextStartIndex2 + secondString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPolicyTextView.setText(styledString);
            // LinkMovementMethod routes taps to the ClickableSpans; without it their onClick never
            // fires.
            mTermsAndPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

            mPolicyCheckBox = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_send_email_notice_checkbox);
            mPolicyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (MSDKBindUI.this.mEmailEditText.getText().length() > 0 && isChecked) {
                        MSDKBindUI.this.mNextButton.setEnabled(true);
                    } else {
                        MSDKBindUI.this.mNextButton.setEnabled(false);
                    }
                }
            });
        } else {
            MSDKLog.d("MSDK_BIND_UI_TERMS_OF_SERVICES_URL and MSDK_BIND_UI_PRIVACY_POLICY_URL not config, will not show terms and privacy");
            // INVISIBLE rather than GONE keeps the layout space; mPolicyCheckBox stays unset in
            // this branch.
            mTermsPolicyCheckGroup.setVisibility(View.INVISIBLE);
        }

        // back 按钮
        mBackButton = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns from the verify-code page to the email page. It dereferences
                // mBindUIEnterVerifyCodeLayout, which exists only after a successful
                // verification-code request.
                MSDKBindUI.this.mBindUIEnterVerifyCodeLayout.setVisibility(View.INVISIBLE);
                MSDKBindUI.this.mBindUIEnterEmailLayout.setVisibility(View.VISIBLE);
                MSDKBindUI.this.mBackButton.setVisibility(View.INVISIBLE);
            }
        });

        // close 按钮
        mCloseButton = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MSDKLog.d("MSDKLoginUI - close button clicked");

                // login 回调
                MSDKLoginRet ret = new MSDKLoginRet(127, 2, 2, "the bind ui is closed by user.");
                // Reports the user's close to the plugin callback under the saved session id
                // before teardown; the numeric codes are passed through unchanged.
                IT.onPluginRetCallback(101, ret, mSeqId);

                // 销毁bind view
                MSDKBindUI.this.mBindUIContainerLayout.setVisibility(View.GONE);
                isBindUIOpen = false;
                destroyBindUIView();
            }
        });

        // next 按钮
        mNextButton = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_email_next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A malformed address only shows the notice. A valid one starts an asynchronous
                // register-status query whose answer arrives in checkHandleAccountRetInBindUI.
                if (MSDKLoginUIUtils.isValidEmail(MSDKBindUI.this.mEmailEditText.getText().toString())) {
                    String langTypeStr = IT.getConfig(MSDK_BIND_UI_LANG_TYPE_PARAM, "en_US");
                    // check this email is already registered or not
                    MSDKPlatform.Account.getRegisterStatus("Passport", MSDKBindUI.this.mEmailEditText.getText().toString(),
                            1, langTypeStr, "", "");
                } else {
                    MSDKBindUI.this.mNoticeTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 内部方法
     * AccountRet 做些处理
     * @param accountRet
     * @param seqId
     */
    public boolean checkHandleAccountRetInBindUI(MSDKAccountRet accountRet, String seqId) {
        // Returns false without touching the UI when the flow is closed. Otherwise it handles
        // register-status and verify-code results, and it returns true for any method id,
        // including ones it ignores.
        MSDKLog.d("[ " + seqId + " ] checkHandleAccountRetInBindUI invoked, accountRet: " + accountRet);

        // bind ui是否被打开
        if (!isBindUIOpen) {
            MSDKLog.d("[ " + seqId + " ] bind ui is not opened, no need to hanle in ui");
            return false;
        }

        // 查询注册状态的结果
        if (accountRet.methodNameID == MSDKAccount.METHOD_GET_REGISTER_STATUS) {
            // A successful status check records whether the address already receives mail, which
            // later decides if the spam-filter hint group is shown.
            if (accountRet.retCode == 0) {
                if (accountRet.isReceiveEmail == 1) {
                    mIsAlreadyReceiveEmail = true;
                } else {
                    mIsAlreadyReceiveEmail = false;
                }
                // Only an unregistered address goes on. The code is requested for the text now in
                // the field, and the reply comes back here as METHOD_REQUEST_VERIFY_CODE.
                if (accountRet.isRegister != 1) {
                    MSDKLog.d("account not exists, continue send verify code");
                    String langTypeStr = IT.getConfig(MSDK_BIND_UI_LANG_TYPE_PARAM, "en_US");
                    MSDKPlatform.Account.requestVerifyCode("Passport", mEmailEditText.getText().toString(), 2, 1, langTypeStr, "", "");
                } else {
                    MSDKLog.d("account exists and registered");
                    String notice_content = mActivity.getResources().getString(R.string.msdk_bind_account_exists);
                    mNoticeTextView.setText(notice_content);
                    mNoticeTextView.setVisibility(View.VISIBLE);
                }
            } else{
                MSDKLog.d("check register status error: " + accountRet.retCode + " message: " + accountRet.retMsg);
                mNoticeTextView.setText(accountRet.retMsg);
                mNoticeTextView.setVisibility(View.VISIBLE);
                    }
                } else if (accountRet.methodNameID == MSDKAccount.METHOD_REQUEST_VERIFY_CODE) {
            // 重新发送验证码在此处统一处理
            if (accountRet.retCode == 0) {
                // Both the first send and any resend land here, so the verify-code layout is built
                // once and then reused, with the email the code was last sent to.
                MSDKLog.d("[ " + seqId + " ] send verify code success, go to enter verify code page");
                // The back button is made visible here, once there is a verify-code page to go
                // back from.
                if (mBackButton != null)  {
                    mBackButton.setVisibility(View.VISIBLE);
                }
                // 隐藏邮箱输入界面
                if (mBindUIEnterEmailLayout != null)  {
                    mBindUIEnterEmailLayout.setVisibility(View.INVISIBLE);
                }

                // Read from the field when the reply arrives, not when Next was pressed.
                mEmailAccount = mEmailEditText.getText().toString();
                if(mBindUIEnterVerifyCodeLayout == null){
                    ViewStub bindUIEnterVerifyCodeLayoutStub = mBindUIContainerLayout.findViewById(R.id.layout_msdk_bind_ui_enter_verify_code);
                    mBindUIEnterVerifyCodeLayout = new MSDKBindUIEnterVerifyCodeLayout(mActivity, bindUIEnterVerifyCodeLayoutStub, 60, mEmailAccount);

                } else {
                    mBindUIEnterVerifyCodeLayout.setEmailAccount(mEmailAccount);
                }

                // 显示
                mBindUIEnterVerifyCodeLayout.setVisibility(View.VISIBLE);
                // 是否需要显示设置垃圾邮箱过滤的界面
                if (mIsAlreadyReceiveEmail) {
                    // The hint group is hidden for addresses that already receive mail and shown
                    // otherwise.
                    mBindUIEnterVerifyCodeLayout.setReceiveEmailGroupVisible(View.INVISIBLE);
                } else {
                    mBindUIEnterVerifyCodeLayout.setReceiveEmailGroupVisible(View.VISIBLE);
                }
                // Registers this class for the layout's confirm callback, whose handler here does
                // nothing.
                mBindUIEnterVerifyCodeLayout.setListener(this);
            } else {    // 发送失败的错误提示
                // A failure stays on the email page and shows the server message in the shared
                // notice.
                mNoticeTextView.setText(accountRet.retMsg);
                mNoticeTextView.setVisibility(View.VISIBLE);
            }
        }

        return true;
    }
    /**
     * While the flow is open, a successful bind shows the success panel, hides back and close, and
     * schedules teardown; a failed bind shows an error on the verify-code page. Returns false when
     * closed or after a success, and true after a failure or for other method ids.
     */
    public boolean checkHandleInBindUI(MSDKLoginRet loginRet,String seqId){
        MSDKLog.d("[ " + seqId + " ] checkHandleInBindUI invoked, loginRet: " + loginRet);

        // bind ui是否被打开
        if (!isBindUIOpen) {
            MSDKLog.d("[ " + seqId + " ] bind ui is not opened, no need to hanle in ui");
            return false;
        }
        boolean hasHandled = true;
        // 绑定结果
        if (loginRet.methodNameID == MSDKLogin.METHOD_BIND) {

            if (loginRet.retCode == 0) {
                // 绑定成功，显示成功界面
                if(mBackButton != null)
                    mBackButton.setVisibility(View.GONE);
                if(mCloseButton != null)
                    mCloseButton.setVisibility(View.GONE);
                if (mBindUISuccessLayout != null)  {
                    mBindUISuccessLayout.setVisibility(View.VISIBLE);
                }
                if (mBindUIEnterVerifyCodeLayout != null)
                {
                    mBindUIEnterVerifyCodeLayout.showEnterVerifyCodeHome(View.INVISIBLE);
                }
                // Waits 3000 ms, with empty ticks every 1000 ms, and then tears the UI down, so
                // the success panel stays up for three seconds.
                CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        destroyBindUIView();
                    }
                };
                countDownTimer.start();

                hasHandled = false;
            } else {
                MSDKLog.d("bind failed with msg " + loginRet.thirdCode + ", " +  loginRet.thirdMsg );
                // 验证码验证失败
                if ( loginRet.thirdCode == 2114) {
                    String notice_content = mActivity.getResources().getString(R.string.msdk_bind_enter_valid_verification_code);
                    mBindUIEnterVerifyCodeLayout.setVerifyCodeNoticeText(notice_content);
                } else {
                    mBindUIEnterVerifyCodeLayout.setVerifyCodeNoticeText(loginRet.retMsg);
                }
                // 显示错误提示
                mBindUIEnterVerifyCodeLayout.showVerifyCodeNotice(View.VISIBLE);
                hasHandled = true;
            }
        }
        return hasHandled;
    }
    /**
     * Entry point. It stores the session id used in the close callback, reads the engine mode and
     * URLs, then builds the UI.
     */
    public void openBindUI(String seqId, MSDKLoginParams params) {
        MSDKLog.d("openBindUI invoked");

        // save 会话序列号
        mSeqId = seqId;

        // get params
        isUE4Engine =  IT.getJsonBoolean(params.extraJson, MSDKBindUI.MSDK_BIND_UI_IS_UE4_ENGINE);
        // An empty or NONE value for either URL hides the checkbox group. For example, terms set
        // but privacy NONE still hides it, since both checks clear the same flag.
        termsUrl = IT.getConfig(MSDK_BIND_UI_TERMS_OF_SERVICES_URL, "");
        privacyUrl = IT.getConfig(MSDK_BIND_UI_PRIVACY_POLICY_URL, "");
        shouldShowCheckboxGroup = true;
        if("NONE".equals(termsUrl) || "".equals(termsUrl)){
            shouldShowCheckboxGroup = false;
        }
        if("NONE".equals(privacyUrl) || "".equals(privacyUrl)){
            shouldShowCheckboxGroup = false;
        }
        initBindUIView();
    }

    /**
     * initBindUIView calls this with the current activity, replacing any value set earlier.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Required by the verify-code layout listener; nothing happens on confirm here.
     */
    @Override
    public void onConfirmButtonClick() {}
}
