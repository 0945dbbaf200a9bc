/*
 * Inflates a two-button switch-account prompt into a given ViewStub: one button keeps the original
 * account, the other switches to the new one. Both paths call MSDKPlatform.Login.switchUser, with
 * false to stay and true to switch, but only when a listener is set, and the listener is told
 * before that call. Staying reports an MSDKLoginRet through IT.onPluginRetCallback tagged with a
 * fresh sequence id, while switching only shows a success or failure toast. destroyView detaches
 * the buttons and drops the view references, after which isVisible reports false.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

public class MSDKLoginUISwitchAccountLayout implements View.OnClickListener {

    private final Activity mActivity;
    private OnClickListener listener;
    private ViewGroup mSwitchAccountLayout;
    private ViewStub mSwitchAccountViewStub;
    private Button mSwitchAccountBtn;
    private Button mOriginalAccountBtn;

    /**
     * The stub is inflated once here, so each ViewStub can serve only one instance.
     */
    public MSDKLoginUISwitchAccountLayout(final Activity cActivity, final ViewStub aEditStub) {
        mActivity = cActivity;
        mSwitchAccountViewStub = aEditStub;

        mSwitchAccountViewStub.setLayoutResource(R.layout.layout_msdk_switch_account);
        mSwitchAccountLayout = (ViewGroup) mSwitchAccountViewStub.inflate();

        mOriginalAccountBtn = mSwitchAccountLayout.findViewById(R.id.msdk_login_ui_original_account_btn);
        mOriginalAccountBtn.setOnClickListener(this);
        mSwitchAccountBtn = mSwitchAccountLayout.findViewById(R.id.msdk_login_ui_switch_account_btn);
        mSwitchAccountBtn.setOnClickListener(this);
    }

    public void destroyView() {
        MSDKLog.d( "MSDKLoginUISwitchAccountLayout destroyed." );
        if ( mSwitchAccountBtn != null ) {
            mSwitchAccountBtn.setOnClickListener(null) ;
            mSwitchAccountBtn = null;
        }
        if ( mOriginalAccountBtn != null ) {
            mOriginalAccountBtn.setOnClickListener(null) ;
            mOriginalAccountBtn = null;
        }
        if ( mSwitchAccountLayout != null ) {
            mSwitchAccountLayout = null;
        }
        if ( mSwitchAccountViewStub != null ) {
            mSwitchAccountViewStub = null;
        }
    }
    
    /**
     * True only when the layout exists and its visibility is VISIBLE; a destroyed instance counts
     * as hidden.
     */
    public boolean isVisible() {
        boolean isVisible = true;
        if ( mSwitchAccountLayout == null ) {
            isVisible = false;
        }
        else {
            if ( mSwitchAccountLayout.getVisibility() == View.INVISIBLE || mSwitchAccountLayout.getVisibility() == View.GONE ) {
                isVisible = false;
            }
        }
        return isVisible;
    }
    
    @Override
    public void onClick(View aView) {
        
        // A new sequence id is made on every click, including clicks that end with only a log
        // line.
        String sequenceId = IT.createSequenceId();
        int resId = aView.getId();
        
        if (resId == R.id.msdk_login_ui_original_account_btn) {
            // 原账号登录
            MSDKLog.d("Original Account Button Clicked.");
            // Without a listener this button only logs, and no switch is attempted.
            if (listener != null) {
                listener.onOriginalAccountButtonClicked();
                MSDKLoginRet loginRet = null;
                // On success the stored login result is reused with its methodNameID overwritten
                // before it is passed on; on failure a new result carrying the error text is built
                // instead.
                if ( MSDKPlatform.Login.switchUser(false, "") ) {
                    loginRet = MSDKLogin.getLoginRet();
                    loginRet.methodNameID = 123;
                }
                else {
                    loginRet = new MSDKLoginRet(MSDKLogin.METHOD_SWITCH_USER, 1000, 1000, "switch user failed.");
                }
                IT.onPluginRetCallback(101, loginRet, sequenceId);
            } else {
                MSDKLog.d("Please set MSDKLoginUISwitchAccountLayout.OnClickListener if you want to handle the click event");
            }

        } else if (resId == R.id.msdk_login_ui_switch_account_btn) {
            // 切换账号
            MSDKLog.d("Switch Account Button Clicked." );
            if (listener != null) {
                listener.onSwitchAccountButtonClicked();
                // Unlike the original-account branch, this outcome goes only to a toast and no
                // result callback is made.
                if (MSDKPlatform.Login.switchUser(true, "")) {
                    int rString = ResourceUtil.getStringId(mActivity, "switch_user_success");
                    String toast = mActivity.getResources().getString(rString);
                    MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                } else {
                    int rString = ResourceUtil.getStringId(mActivity, "switch_user_failed");
                    String toast = mActivity.getResources().getString(rString);
                    MSDKLoginUIToast.getInstance().showToast(mActivity, toast);
                }
            } else {
                MSDKLog.d("Please set MSDKLoginUISwitchAccountLayout.OnClickListener if you want to handle the click event");
            }
        }
    }

    public void setListener(OnClickListener aListener) {
        listener = aListener;
    }

    /**
     * Dereferences the layout directly, so it is for use before destroyView; isVisible is the
     * null-checked way to read the state.
     */
    public void setVisibility(int aVisibility) {
        mSwitchAccountLayout.setVisibility(aVisibility);
    }

    public interface OnClickListener {
        void onOriginalAccountButtonClicked();
        void onSwitchAccountButtonClicked();
    }
}
