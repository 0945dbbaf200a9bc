/*
 * Supplies the code entry field. The constructor caps its length with an InputFilter, and a
 * TextWatcher reports each finished change to one listener. The listener set by
 * setInputCompleteListener is the only state the watcher reads.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.tencent.gcloud.msdk.tools.IT;

/**
 * The verify-code entry: digits only, at most MSDK_BIND_UI_VERIFY_CODE_LENGTH of them. The listener
 * hears inputComplete when that many are entered, and invalidContent when a change leaves fewer.
 */
public class MSDKVerifyCodeView extends MSDKLoginUIEditTextView {
    private InputCompleteListener mInputCompleteListener;

    public interface InputCompleteListener {
        void inputComplete();

        void invalidContent();
    }

    public MSDKVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        // Read once when the view is built, with 6 as the default passed to getConfig; a later
        // config change does not affect an existing view.
        final int length = IT.getConfig(MSDKBindUI.MSDK_BIND_UI_VERIFY_CODE_LENGTH, 6);
        // LengthFilter cuts typed or pasted text at the cap, so the watcher never sees more than
        // length characters.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without a listener, changes are ignored; a listener set later hears only the
                // changes after it is set.
                if (mInputCompleteListener == null) {
                    return;
                }
                // With length 6, "123456" is complete, while "12345", an empty field or any text
                // with a non-digit gives invalidContent.
                if (s.length() == length && s.toString().matches("[0-9]+")) {
                    mInputCompleteListener.inputComplete();
                } else {
                    mInputCompleteListener.invalidContent();
                }
            }
        });
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        mInputCompleteListener = listener;
    }

    public String getEditContent() {
        return getText().toString();
    }
}
