/*
 * A Dialog that passes its constructors and state save and restore straight to Dialog, and adds
 * isVisible.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class MSDKLoginUIDialog extends Dialog {

    public MSDKLoginUIDialog(Context context) {
        super(context);
    }

    public MSDKLoginUIDialog(Context context, int theme) {
        super(context, theme);
    }

    protected MSDKLoginUIDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    public boolean isVisible() {
        // This checks the decor view's own visibility flag, so a showing dialog whose decor view
        // was set to GONE or INVISIBLE reports false.
        return this.getWindow().getDecorView().getVisibility() == View.VISIBLE;
    }
}
