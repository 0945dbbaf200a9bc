/*
 * Walks the login UI controls inside a Robolectric AppActivity, one screen after another, while a
 * backend server runs for the whole test on the port of the MSDK_BACKEND_URL config. run copies
 * System.out into the static buffer printed so code can read back the verify codes the backend
 * prints, and settle drains the main looper and then the GL thread after steps that post work.
 * Each control gets its own FrameLayout with a ViewStub, is shown by dumping its visible view
 * tree, and is hidden before the next step. The steps run in order: bindEmail logs in before
 * opening the bind screen, and switchAccount delivers a wake-up Intent through the controller kept
 * in app.
 */
package com.tencent.gcloud.msdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIChannelsLayout;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIClearableEditTextView;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIDialog;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIEditTextView;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIRegisterLayout;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUISwitchAccountLayout;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.backend.BackendServer;

/**
 * Does the game's part for the login screen controls and the email bind screen: hosts each control
 * in the game activity through a ViewStub, presses its buttons as a user would, and prints each
 * screen (the views that show, with their texts), the toasts, the Intents started and the
 * JavaScript the results become. The backend stand-in prints the verify codes it sends; they are
 * read back from the output as the user would read the mail.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginUIExample {
    /**
     * Static copy of every byte written to System.out while run is active; code() searches it.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Activity activity;
    /**
     * The controller is kept so newIntent can deliver an Intent to the running activity; activity
     * is its instance.
     */
    private org.robolectric.android.controller.ActivityController<AppActivity> app;

    static void settle() throws InterruptedException {
        // Ten rounds of 50 ms sleep and idle give background work about 500 ms to post to the main
        // looper and have it run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A task posted to the GL thread and waited for; once it counts down, the GL thread has
        // reached it. The wait has no timeout.
        CountDownLatch drained = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(drained::countDown);
        drained.await();
    }

    static void step(String title) {
        System.out.println("\n==== " + title);
    }

    /** The last verify code the backend sent to the account. */
    static String code(String account) {
        // The account is quoted so dots and @ match literally; the loop keeps the last match, so
        // after two sends the newer code wins, and null is returned when none was printed.
        Matcher m = Pattern.compile("to " + Pattern.quote(account) + " : your verification code is (\\d+)").matcher(printed.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /**
     * Adds a new full-width frame to the activity content on each call, so every control has its
     * own parent; the control constructors inflate into the returned stub.
     */
    ViewStub stub() {
        FrameLayout frame = new FrameLayout(activity);
        activity.addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewStub stub = new ViewStub(activity);
        frame.addView(stub);
        return stub;
    }

    static void show(String title, View view) {
        System.out.println("---- screen: " + title);
        dump(view, "  ");
    }

    static void dump(View v, String indent) {
        // Views that are invisible or gone are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        // Only views with a positive id print a resource entry name; others print just their
        // class.
        if (v.getId() > 0) {
            line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            line.append(" \"").append(t.getText()).append('"');
            // The hint is printed only when the text is empty.
            if (t.getText().length() == 0 && t.getHint() != null) {
                line.append(" hint \"").append(t.getHint()).append('"');
            }
            line.append(t.isEnabled() ? "" : " (disabled)");
        }
        if (v instanceof CheckBox) {
            line.append(((CheckBox) v).isChecked() ? " [x]" : " [ ]");
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            // getCreatedFromResId is the resource id the drawable was loaded from; 0 or less
            // prints ?.
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            line.append(" image ").append(res > 0 ? v.getResources().getResourceEntryName(res) : "?");
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    static void toast() {
        // The toast carries a custom view, so its text is read from msdk_login_ui_toast_textview.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.msdk_login_ui_toast_textview);
        System.out.println("---- toast: " + text.getText());
    }

    void started() {
        // Each call consumes one started Intent from the shadow, so the loop in bindEmail pairs
        // each link tap with one printed Intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("---- started: " + intent);
    }

    void loginQQ(String openID) throws InterruptedException {
        // Takes the pending startActivityForResult and answers RESULT_OK with an open id and
        // tokens built from it, e.g. QQ-USER-1 gives T-QQ-USER-1 and P-QQ-USER-1; expires_in
        // 7776000 s is 90 days.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent reply = new Intent().putExtra("openid", openID).putExtra("access_token", "T-" + openID)
                .putExtra("pay_token", "P-" + openID).putExtra("expires_in", "7776000");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, reply);
        settle();
    }

    static void type(TextView view, String text) {
        // Focus is requested before the text is set, as a tap followed by typing would do.
        view.requestFocus();
        view.setText(text);
    }

    @Test
    public void run() throws Exception {
        PrintStream original = System.out;
        // Every byte goes both to the real console and to printed; the true argument turns on
        // autoflush.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                printed.write(b);
            }
        }, true));
        // Set after the swap, so log lines land in printed too.
        ShadowLog.stream = System.out;
        app = Robolectric.buildActivity(AppActivity.class).setup();
        activity = app.get();
        // try-with-resources keeps the backend up for all five steps and closes it afterwards.
        try (BackendServer backend = new BackendServer(URI.create(IT.getConfig("MSDK_BACKEND_URL", "")).getPort())) {
            channels();
            editTexts();
            register();
            switchAccount();
            bindEmail();
        }
        System.setOut(original);
    }

    void channels() throws Exception {
        step("channel picker from MSDK_LOGIN_UI_CHANNELS_LIST, pick QQ and log in");
        ViewStub stub = stub();
        // The parent is read before the control is built, since inflating a ViewStub removes it
        // from its parent.
        ViewGroup parent = (ViewGroup) stub.getParent();
        // No channel list is passed here, unlike the picker below, which passes five channels as a
        // comma-separated string.
        MSDKLoginUIChannelsLayout channels = new MSDKLoginUIChannelsLayout(activity, stub, null);
        channels.setListener(id -> System.out.println("[game] channel button \"" + id + "\""));
        show("channels", parent);
        ViewGroup row = parent.findViewById(R.id.msdk_login_ui_channels_horizontal_list);
        // Clicks the first channel button; loginQQ then answers the activity-for-result request
        // that click started.
        row.getChildAt(0).performClick();
        loginQQ("QQ-USER-1");

        step("channel picker with five channels: the fourth becomes more");
        ViewStub stub2 = stub();
        ViewGroup parent2 = (ViewGroup) stub2.getParent();
        // With five channels the step expects the fourth button to become the more button, so
        // index 3 is clicked.
        MSDKLoginUIChannelsLayout many = new MSDKLoginUIChannelsLayout(activity, stub2, "QQ,WeChat,Facebook,Passport,Guest");
        many.setListener(id -> System.out.println("[game] channel button \"" + id + "\""));
        show("channels", parent2);
        ((ViewGroup) parent2.findViewById(R.id.msdk_login_ui_channels_horizontal_list)).getChildAt(3).performClick();
        // Both pickers are hidden before the next step adds its own frame to the content.
        many.setVisibility(View.GONE);
        channels.setVisibility(View.GONE);
    }

    void editTexts() throws Exception {
        step("clearable edit text: type, the clear icon shows, tap it");
        MSDKLoginUIClearableEditTextView clearable = new MSDKLoginUIClearableEditTextView(activity);
        activity.addContentView(clearable, new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        MSDKLoginUIEditTextView input = clearable.findViewById(R.id.etv_input);
        type(input, "player@example.org");
        show("clearable", clearable);
        // iv_icon is the clear icon; the second dump shows the field after the tap.
        clearable.findViewById(R.id.iv_icon).performClick();
        show("clearable after the clear icon", clearable);

        step("digit edit text: keys 4, 2, 7 from the keyboard, then delete");
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info, whose imeOptions are checked below for
        // IME_FLAG_NO_EXTRACT_UI; the connection then receives keys as a soft keyboard would send
        // them.
        android.view.inputmethod.InputConnection connection = input.onCreateInputConnection(info);
        // Only key-down events are sent, for 4, 2 and 7, on the same input after the clear tap.
        for (int key : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_7}) {
            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        System.out.println("typed: \"" + input.getText() + "\"");
        // Removes one character before the cursor and none after, e.g. 427 would become 42.
        connection.deleteSurroundingText(1, 0);
        System.out.println("after delete: \"" + input.getText() + "\", imeOptions no extract UI: "
                + ((info.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0));
        clearable.setVisibility(View.GONE);

        step("dialog");
        // The dialog uses the DialogTransparentFullScreen style; isVisible is read while it is
        // shown, then dismiss closes it.
        MSDKLoginUIDialog dialog = new MSDKLoginUIDialog(activity, R.style.DialogTransparentFullScreen);
        TextView text = new TextView(activity);
        text.setText("a dialog of the login screens");
        dialog.setContentView(text);
        dialog.show();
        System.out.println("dialog visible: " + dialog.isVisible());
        dialog.dismiss();
    }

    void register() throws Exception {
        step("register form: a bad email, mismatched passwords, then good values");
        ViewStub stub = stub();
        ViewGroup parent = (ViewGroup) stub.getParent();
        MSDKLoginUIRegisterLayout form = new MSDKLoginUIRegisterLayout(activity, stub, 60);
        form.setListener(new MSDKLoginUIRegisterLayout.OnClickListener() {
            @Override
            public void onSendVerificationButtonClick() {
                System.out.println("[game] send code clicked");
            }

            @Override
            public void onRegisterAccountButtonClick() {
                System.out.println("[game] register clicked");
            }
        });
        MSDKLoginUIClearableEditTextView account = parent.findViewById(R.id.msdk_register_enter_mobile_email);
        TextView password = parent.findViewById(R.id.msdk_register_enter_password);
        TextView passwordAgain = parent.findViewById(R.id.msdk_register_enter_password_again);
        TextView code = parent.findViewById(R.id.msdk_register_enter_verfication_code);
        View send = parent.findViewById(R.id.msdk_register_send_verification_code);
        View register = parent.findViewById(R.id.msdk_register_account_register_button);
        show("register", parent);
        // setText on the clearable field without focus, unlike type(); the send click with this
        // address is followed by toast() to print the message it shows.
        account.setText("not-an-email");
        send.performClick();
        toast();
        account.setText("new.player@example.org");
        send.performClick();
        // settle lets the send request reach the backend, whose printed code code() then reads.
        settle();
        show("register after send code", parent);
        type(code, code("new.player@example.org"));
        type(password, "secret-pass-1");
        // With mismatched passwords the register click is followed by toast(); the matching second
        // entry then registers.
        type(passwordAgain, "secret-pass-2");
        register.performClick();
        toast();
        type(passwordAgain, "secret-pass-1");
        register.performClick();
        settle();
        // cancelTimer is called before the form is hidden.
        form.cancelTimer();
        form.setVisibility(View.GONE);
    }

    void switchAccount() throws Exception {
        step("switch-account prompt: original account, then switch with and without a pending wake-up login");
        ViewStub stub = stub();
        ViewGroup parent = (ViewGroup) stub.getParent();
        MSDKLoginUISwitchAccountLayout prompt = new MSDKLoginUISwitchAccountLayout(activity, stub);
        prompt.setListener(new MSDKLoginUISwitchAccountLayout.OnClickListener() {
            @Override
            public void onOriginalAccountButtonClicked() {
                System.out.println("[game] original account clicked");
            }

            @Override
            public void onSwitchAccountButtonClicked() {
                System.out.println("[game] switch account clicked");
            }
        });
        show("switch account", parent);
        // The original-account click is settled before the switch click, so its work finishes
        // first.
        parent.findViewById(R.id.msdk_login_ui_original_account_btn).performClick();
        settle();
        // The first switch click comes before any wake-up Intent, and its toast is printed.
        parent.findViewById(R.id.msdk_login_ui_switch_account_btn).performClick();
        toast();
        // A wake-up Intent with a platform extra, a second open id, tokens and empty gamedata;
        // newIntent delivers it to the running activity through the controller.
        Intent wakeup = new Intent(activity, AppActivity.class).putExtra("platform", "qq_m").putExtra("openid", "QQ-USER-2")
                .putExtra("atoken", "T-2").putExtra("ptoken", "P-2").putExtra("gamedata", "");
        app.newIntent(wakeup);
        settle();
        // The same switch click again, now with the wake-up login pending, followed by its toast
        // and a settle.
        parent.findViewById(R.id.msdk_login_ui_switch_account_btn).performClick();
        toast();
        settle();
        prompt.setVisibility(View.GONE);
        System.out.println("prompt visible: " + prompt.isVisible());
    }

    void bindEmail() throws Exception {
        step("log in with QQ, then the bind screen over the game (isUE4Engine false)");
        // Starts a channel login whose result loginQQ supplies, so the bind screen is opened with
        // an account logged in.
        MSDKPlatform.Login.login("QQ", "", "", "");
        loginQQ("QQ-USER-3");
        MSDKLoginParams params = new MSDKLoginParams();
        // With isUE4Engine false the bind screen is looked up in the activity's views by its close
        // button; the true case later is found through ShadowDialog instead.
        params.extraJson = "{\"isUE4Engine\":false}";
        MSDKLogin.getBindUI().openBindUI(IT.createSequenceId(), params);
        // The root view is kept so that, after 4 s, the code can check whether the close button is
        // still attached under it.
        View screen = activity.findViewById(R.id.msdk_bind_ui_close).getRootView();
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.msdk_bind_ui_close).getParent();
        show("bind: email page", container);
        TextView email = container.findViewById(R.id.msdk_bind_email_input_edittext);
        CheckBox terms = container.findViewById(R.id.msdk_bind_ui_send_email_notice_checkbox);
        type(email, "bad-email");
        terms.setChecked(true);
        // Next is clicked with a bad address and the terms box checked; the dump that follows
        // shows how the page reacts.
        container.findViewById(R.id.msdk_bind_ui_email_next_button).performClick();
        show("bind: a bad email", container);

        TextView links = container.findViewById(R.id.msdk_bind_ui_terms_and_policy_text);
        // Each ClickableSpan in the terms text is clicked directly, and the Intent it starts is
        // printed.
        for (ClickableSpan link : ((Spanned) links.getText()).getSpans(0, links.getText().length(), ClickableSpan.class)) {
            link.onClick(links);
            started();
        }

        type(email, "player.one@example.org");
        container.findViewById(R.id.msdk_bind_ui_email_next_button).performClick();
        settle();
        show("bind: verify-code page", container);
        TextView codeView = container.findViewById(R.id.msdk_bind_verify_code_layout);
        String code = code("player.one@example.org");
        // Any code other than the real one: 111111, or 222222 when the real code is 111111.
        String wrong = code.equals("111111") ? "222222" : "111111";
        type(codeView, wrong);
        container.findViewById(R.id.msdk_bind_ui_email_confirm_button).performClick();
        settle();
        show("bind: a wrong code", container);
        ((CheckBox) container.findViewById(R.id.msdk_bind_ui_receive_email_notice_checkbox)).setChecked(true);
        type(codeView, code);
        container.findViewById(R.id.msdk_bind_ui_email_confirm_button).performClick();
        settle();
        show("bind: bound", container);
        // Advances the main looper's clock 4 s, running delayed tasks due in that time, then
        // checks whether the close button is still under the saved root.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        System.out.println("bind screen still there after 4 s: " + (screen.findViewById(R.id.msdk_bind_ui_close) != null));

        step("bind screen in a dialog (isUE4Engine true): an email that is already registered, then close");
        params.extraJson = "{\"isUE4Engine\":true}";
        MSDKLogin.getBindUI().openBindUI(IT.createSequenceId(), params);
        // In dialog mode the close button is found in the latest dialog shown.
        View dialogClose = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.msdk_bind_ui_close);
        ViewGroup dialogContainer = (ViewGroup) dialogClose.getParent();
        // The address bound in the previous step, which the step title calls already registered.
        type(dialogContainer.findViewById(R.id.msdk_bind_email_input_edittext), "player.one@example.org");
        ((CheckBox) dialogContainer.findViewById(R.id.msdk_bind_ui_send_email_notice_checkbox)).setChecked(true);
        dialogContainer.findViewById(R.id.msdk_bind_ui_email_next_button).performClick();
        settle();
        show("bind (dialog): registered email", dialogContainer);
        dialogClose.performClick();
        settle();
        // getLatestDialog still returns the closed dialog, so isShowing tells whether the close
        // click dismissed it.
        System.out.println("dialog showing after close: " + org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
