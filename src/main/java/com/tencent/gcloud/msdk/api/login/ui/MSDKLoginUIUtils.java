package com.tencent.gcloud.msdk.api.login.ui;

import android.util.Patterns;

/**
 * Checks of what the user typed into the login screens.
 */
public class MSDKLoginUIUtils {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 7 to 15 digits, with an optional leading "+".
     */
    public static boolean isValidMobile(String mobile) {
        return mobile != null && mobile.matches("\\+?[0-9]{7,15}");
    }
}
