/*
 * A compound view wrapping an MSDKLoginUIEditTextView with a clear icon. The icon shows only while
 * the field has focus and holds text, and tapping it empties the field and hides it. The starting
 * text and hint come from the view's XML attributes.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.gcloud.msdk.core.R;

public class MSDKLoginUIClearableEditTextView extends RelativeLayout implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener {

    private MSDKLoginUIEditTextView mEditTextView;
    private ImageView mImageView;
    /**
     * Mirrors the edit field's focus; onFocusChange sets it and onTextChanged reads it.
     */
    private boolean hasFocus;

    public MSDKLoginUIClearableEditTextView(Context context) {
        this(context, null);
    }

    public MSDKLoginUIClearableEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MSDKLoginUIClearableEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children attach directly to this layout, so initView can find them by id.
        inflater.inflate(R.layout.msdk_login_ui_clearable_edittext_view, this);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MSDKLoginUIClearableEditTextView);

        initView(array);
        // The attribute array is recycled only after initView has read text and hint from it.
        array.recycle();
    }

    private void initView(TypedArray array) {
        mEditTextView = findViewById(R.id.etv_input);
        mImageView = findViewById(R.id.iv_icon);

        String text = array.getString(R.styleable.MSDKLoginUIClearableEditTextView_text);
        String hintText = array.getString(R.styleable.MSDKLoginUIClearableEditTextView_hint_text);

        mEditTextView.setText(text);
        mEditTextView.setHint(hintText);

        // Text set from XML shows the icon at once, before the field has ever had focus.
        if (mEditTextView.getText().length() > 0) {
            mImageView.setVisibility(VISIBLE);
        }

        mImageView.setOnClickListener(this);

        mEditTextView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves every key to the edit field's own handling.
                return false;
            }
        });
        mEditTextView.setOnFocusChangeListener(this);
        mEditTextView.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes made while unfocused, such as setText from code, leave the icon as it was.
        if (hasFocus) {
            mImageView.setVisibility(mEditTextView.getText().length() > 0 ? VISIBLE : GONE);
        }
    }

    public String getText(){
        return mEditTextView.getText().toString();
    }

    public void setText(String text) {
        mEditTextView.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_icon) {
            mEditTextView.setText("");
            mImageView.setVisibility(GONE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            mImageView.setVisibility(mEditTextView.getText().length() > 0 ? VISIBLE : GONE);
        } else {
            // Losing focus always hides the icon, even when the field still holds text.
            mImageView.setVisibility(GONE);
        }
    }

}
