/*
 * Dialog subclass that hosts the bind UI container on the dialog display path and adds a
 * visibility check on its window.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class MSDKBindUIDialog extends Dialog {
   public MSDKBindUIDialog(Context context) {
       super(context);
    }

    public MSDKBindUIDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MSDKBindUIDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * False when getWindow() returns null or the decor view is hidden or gone; true only when the
     * decor view is VISIBLE.
     */
    public boolean isVisible() {
        if (this.getWindow() != null && this.getWindow().getDecorView().getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both state overrides simply delegate to Dialog.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }
}
