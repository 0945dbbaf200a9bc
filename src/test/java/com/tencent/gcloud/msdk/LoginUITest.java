/*
 * Exercises the MSDK login UI layouts inside the game activity against a local backend server. It
 * checks the channel picker, the register form, the switch-account prompt and the bind screen.
 * System.out is copied into a buffer so the verification mails the backend prints can be searched
 * for codes. Helpers poll with the main looper idled, so network callbacks posted to it run.
 * Results sent to the game are read from EvalCapture's JavaScript.
 */
package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIChannelsLayout;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIClearableEditTextView;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIRegisterLayout;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUISwitchAccountLayout;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.EvalCapture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginUITest {
    /**
     * Every byte printed while a test runs; mailedCode and the bind-request count read from here.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream original;
    private Activity activity;
    private BackendServer backend;

    @Before
    public void start() throws Exception {
        original = System.out;
        // Copies stdout into both the real console and the buffer, so output stays visible while
        // it is captured.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                printed.write(b);
            }
        }, true));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The backend listens on the port of the configured backend URL. It is closed in stop,
        // along with restoring stdout.
        backend = new BackendServer(URI.create(IT.getConfig("MSDK_BACKEND_URL", "")).getPort());
    }

    @After
    public void stop() {
        backend.close();
        System.setOut(original);
    }

    /**
     * Adds a 400×400 frame holding a bare ViewStub, which each layout inflates into. After
     * inflation the stub's parent is the frame holding the new views.
     */
    private ViewStub stub() {
        FrameLayout frame = new FrameLayout(activity);
        activity.addContentView(frame, new ViewGroup.LayoutParams(400, 400));
        ViewStub stub = new ViewStub(activity);
        frame.addView(stub);
        return stub;
    }

    /** Lets the backend answer until the mail with a code to the account is printed, and returns the code. */
    private String mailedCode(String account) throws InterruptedException {
        // The account is quoted so characters such as '.' match literally. The first matching mail
        // in the whole buffer wins.
        Pattern pattern = Pattern.compile("to " + Pattern.quote(account) + " : your verification code is (\\d+)");
        // Tries up to 200 times, 20 ms apart (about 4 s). It returns null if no mail appears.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Matcher m = pattern.matcher(printed.toString());
            if (m.find()) {
                return m.group(1);
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Waits up to about 4 s and returns quietly on timeout, leaving the caller's assertion to
     * fail.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the last captured JS even when the expected text never appeared, so the caller's
     * assertion shows what was sent.
     */
    private String awaitJs(EvalCapture capture, String expected) throws InterruptedException {
        String js = "";
        for (int i = 0; i < 200 && !js.contains(expected); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            js = capture.js();
        }
        return js;
    }

    private static String toast() {
        // Toasts use a custom view, so their text is read from its text view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msdk_login_ui_toast_textview)).getText().toString();
    }

    private void loginQQ() {
        // Logs in through QQ and answers with open ID Q1 and tokens, so the prompt and bind tests
        // have a current login.
        MSDKPlatform.Login.login("QQ", "", "", "");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("openid", "Q1")
                .putExtra("access_token", "T1").putExtra("pay_token", "P1").putExtra("expires_in", "60"));
    }

    @Test
    public void channelPickerShowsFourIconsAndLogsInThroughThePickedChannel() {
        ViewStub stub = stub();
        ViewGroup parent = (ViewGroup) stub.getParent();
        List<String> clicked = new ArrayList<>();
        // With five channels the row shows three channel icons and a fourth "more" icon.
        new MSDKLoginUIChannelsLayout(activity, stub, "QQ,WeChat,Facebook,Passport,Guest").setListener(clicked::add);
        ViewGroup row = parent.findViewById(R.id.msdk_login_ui_channels_horizontal_list);
        assertEquals(4, row.getChildCount());
        assertEquals(R.drawable.msdk_img_icon_more,
                shadowOf(((android.widget.ImageView) row.getChildAt(3)).getDrawable()).getCreatedFromResId());
        row.getChildAt(3).performClick();
        row.getChildAt(0).performClick();
        // The "more" icon reports "more". The first icon reports an empty string and itself starts
        // the QQ login checked next.
        assertEquals("[more, ]", clicked.toString());
        assertEquals("com.tencent.mobileqq", shadowOf(activity).getNextStartedActivityForResult().intent.getPackage());
    }

    @Test
    public void registerFormChecksItsFieldsAndSignsUpWithTheMailedCode() throws Exception {
        ViewStub stub = stub();
        ViewGroup form = (ViewGroup) stub.getParent();
        new MSDKLoginUIRegisterLayout(activity, stub, 60);
        MSDKLoginUIClearableEditTextView account = form.findViewById(R.id.msdk_register_enter_mobile_email);
        account.setText("not-an-email");
        // An account that is neither an email nor a mobile number is refused with a toast.
        form.findViewById(R.id.msdk_register_send_verification_code).performClick();
        assertEquals("Please enter a valid email or mobile number.", toast());
        account.setText("a@example.org");
        form.findViewById(R.id.msdk_register_send_verification_code).performClick();
        ((TextView) form.findViewById(R.id.msdk_register_enter_verfication_code)).setText(mailedCode("a@example.org"));
        EditText password = form.findViewById(R.id.msdk_register_enter_password);
        password.setText("passwordX-Y");
        // With "passwordX-Y" and the cursor at 9, deleting one character before it removes 'X' to
        // give "password-Y". Selecting 9..10 then covers 'Y', which the key 1 replaces, giving
        // "password-1".
        password.setSelection(9);
        password.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        password.setSelection(9, 10);
        password.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        assertEquals("password-1", password.getText().toString());
        ((TextView) form.findViewById(R.id.msdk_register_enter_password_again)).setText("password-2");
        // Mismatched passwords are refused with a toast.
        form.findViewById(R.id.msdk_register_account_register_button).performClick();
        assertEquals("The two passwords are different.", toast());
        ((TextView) form.findViewById(R.id.msdk_register_enter_password_again)).setText("password-1");
        try (EvalCapture capture = new EvalCapture()) {
            // The matching passwords and the mailed code sign up and log in through Passport with
            // retCode 0.
            form.findViewById(R.id.msdk_register_account_register_button).performClick();
            String js = awaitJs(capture, "loginHandler.onLoginRetNotify(");
            assertTrue(js, js.contains(".channel=`Passport`;\n") && js.contains(".retCode=0;\n")
                    && js.contains("\"account\":\"a@example.org\""));
        }
    }

    @Test
    public void switchAccountPromptResendsTheLoginOrTellsThereIsNoOther() throws Exception {
        loginQQ();
        ViewStub stub = stub();
        ViewGroup prompt = (ViewGroup) stub.getParent();
        new MSDKLoginUISwitchAccountLayout(activity, stub).setListener(new MSDKLoginUISwitchAccountLayout.OnClickListener() {
            @Override
            public void onOriginalAccountButtonClicked() {
            }

            @Override
            public void onSwitchAccountButtonClicked() {
            }
        });
        try (EvalCapture capture = new EvalCapture()) {
            // Keeping the original account sends the current QQ login (Q1) to the game again, with
            // method ID 123.
            prompt.findViewById(R.id.msdk_login_ui_original_account_btn).performClick();
            String js = capture.js();
            assertTrue(js, js.contains(".openID=`Q1`;\n") && js.contains(".methodNameID=123;\n"));
        }
        // Only the QQ login exists, so switching is refused with a toast.
        prompt.findViewById(R.id.msdk_login_ui_switch_account_btn).performClick();
        assertEquals("No other account to switch to.", toast());
    }

    @Test
    public void bindScreenBindsTheLoginWithTheMailedCodeAfterAWrongOne() throws Exception {
        loginQQ();
        MSDKLoginParams params = new MSDKLoginParams();
        params.extraJson = "{\"isUE4Engine\":false}";
        MSDKLogin.getBindUI().openBindUI("s1", params);
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.msdk_bind_ui_close).getParent();
        ((TextView) screen.findViewById(R.id.msdk_bind_email_input_edittext)).setText("a@example.org");
        ((CheckBox) screen.findViewById(R.id.msdk_bind_ui_send_email_notice_checkbox)).setChecked(true);
        screen.findViewById(R.id.msdk_bind_ui_email_next_button).performClick();
        mailedCode("a@example.org");
        await(() -> screen.findViewById(R.id.msdk_bind_verify_code_layout) != null);
        screen.findViewById(R.id.msdk_bind_ui_back).performClick();
        ((TextView) screen.findViewById(R.id.msdk_bind_email_input_edittext)).setText("b@example.org");
        screen.findViewById(R.id.msdk_bind_ui_email_next_button).performClick();
        String code = mailedCode("b@example.org");
        TextView sent = screen.findViewById(R.id.msdk_bind_verification_sent_notification);
        await(() -> sent.getText().toString().contains("b@example.org"));
        assertTrue(sent.getText().toString(), sent.getText().toString().contains("b@example.org"));
        TextView codeView = screen.findViewById(R.id.msdk_bind_verify_code_layout);
        // A code with a non-digit, then a numeric code different from the real one, are both
        // rejected.
        codeView.setText("12345x");
        screen.findViewById(R.id.msdk_bind_ui_email_confirm_button).performClick();
        // Picks whichever of 111111 and 222222 is not the mailed code, so this attempt is wrong.
        codeView.setText(code.equals("111111") ? "222222" : "111111");
        screen.findViewById(R.id.msdk_bind_ui_email_confirm_button).performClick();
        TextView notice = screen.findViewById(R.id.msdk_bind_verify_code_notice);
        await(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("Please enter a valid verification code.", notice.getText().toString());
        // Counts the bind requests printed so far: only one of the two wrong attempts reached the
        // backend's bind endpoint.
        assertEquals(1, printed.toString().split("/account/bind \\{").length - 1);
        try (EvalCapture capture = new EvalCapture()) {
            codeView.setText(code);
            screen.findViewById(R.id.msdk_bind_ui_email_confirm_button).performClick();
            String js = awaitJs(capture, "loginHandler.onLoginRetNotify(");
            assertTrue(js, js.contains(".methodNameID=113;\n") && js.contains(".retCode=0;\n")
                    && js.contains(".openID=`Q1`;\n") && js.contains("\"account\":\"b@example.org\""));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.msdk_bindui_success_layout).getVisibility());
        // Four seconds of main-looper time after success, the bind screen has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(activity.findViewById(R.id.msdk_bind_ui_close));
    }
}
