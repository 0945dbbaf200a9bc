/*
 * An EditText that wraps its input connection so soft-keyboard digit and delete keys are applied
 * to the text directly. A one-character delete from the keyboard becomes a DEL key press, which
 * sendKeyEvent then applies itself. Full-screen extract editing is turned off for its keyboard.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.tencent.gcloud.msdk.tools.MSDKLog;

public class MSDKLoginUIEditTextView extends EditText {

    public MSDKLoginUIEditTextView(Context context) {
        this(context, null);
    }

    public MSDKLoginUIEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MSDKLoginUIEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // setImeOptions replaces the whole options value, so any imeOptions given in XML are
        // overwritten here.
        this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Every connection the keyboard opens goes through the wrapper, which forwards whatever it
        // does not handle to the original.
        return new XInputConnection(conn, true);
    }

    private class XInputConnection extends InputConnectionWrapper {

        public XInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A plain backspace arrives as (1, 0) and is turned into DEL down and up; because of
            // &&, up is not sent if down returns false.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            int pressedKey = event.getKeyCode();
            // Only key-down events are handled here; key-up and other actions go to the default
            // path.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                MSDKLog.d("MSDKEditTextView - del key on click");
                switch (pressedKey) {
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                        // getUnicodeChar gives the digit character for keys 0 to 9.
                        char pk = (char) event.getUnicodeChar();
                        MSDKLog.d("MSDKLoginUIEditTextView - pressedKey " + pk);
                        // The digit replaces the selection, or goes in at the cursor. Returning
                        // true stops the default path from inserting it a second time.
                        MSDKLoginUIEditTextView.this.getText().replace(Math.min(getSelectionStart(), getSelectionEnd()),
                                Math.max(getSelectionStart(), getSelectionEnd()), String.valueOf(pk));
                        return true;
                    case KeyEvent.KEYCODE_DEL:
                        int start = Math.min(getSelectionStart(), getSelectionEnd());
                        int end = Math.max(getSelectionStart(), getSelectionEnd());
                        // This deletes the selection, or the character before the cursor. At the
                        // field's start the key falls through to the default handling.
                        if (end > 0) {
                            // With the cursor at 3 and no selection this deletes 2..3; with a
                            // selection from 1 to 4 it deletes 1..4.
                            MSDKLoginUIEditTextView.this.getText().delete(start == end ? end - 1 : start, end);
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }

            return super.sendKeyEvent(event);
        }
    }
}
