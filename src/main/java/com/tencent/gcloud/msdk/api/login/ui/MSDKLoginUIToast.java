/*
 * Keeps one lazily created, app-wide Toast with a custom centered layout and reuses it for every
 * message, so each new message replaces the text instead of building another toast. The Toast and
 * its view come from the Context of the first showToast call and are kept until cancelToast drops
 * them, after which the next call rebuilds them with its own Context.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.gcloud.msdk.core.R;

public class MSDKLoginUIToast {
    
    private static MSDKLoginUIToast instance;
    private Toast          mToast;
    private TextView       mTvToast;

    public static MSDKLoginUIToast getInstance() {
        if ( instance == null ) {
            instance = new MSDKLoginUIToast();
        }
        return instance;
    }

    public void cancelToast() {
        if ( mToast != null ) {
            mToast.cancel();
            mToast = null;
            mTvToast = null;
        }
    }

    /**
     * Resolves the resource id with the given context and hands the text to the string overload.
     */
    public void showToast(final Context aContext, int aResId) {
        String message = aContext.getString(aResId);
        showToast(aContext, message);
    }

    public void showToast(final Context aContext, final String aMessage) {
        
        if ( mToast == null ) {
            mToast = new Toast(aContext);
            mToast.setGravity( Gravity.CENTER, 0, 0 );
            mToast.setDuration( Toast.LENGTH_SHORT );
            
            // 自定义Toast需要的内容
            View view = LayoutInflater.from(aContext).inflate(R.layout.msdk_login_ui_toast, null);
            mTvToast = view.findViewById(R.id.msdk_login_ui_toast_textview);
            mToast.setView(view);
        }
        
        // On reuse only the text changes; gravity, duration and layout stay as set when the toast
        // was created.
        mTvToast.setText(aMessage);
        mToast.show();
    }
}
