package com.tencent.armplayer.n1hdyy;

import android.app.Activity;
import android.provider.Settings;

public class BrightnessUtils {
    /**
     * The brightness on the 0..255 scale: the activity window's own when it sets one, else the
     * system's screen brightness.
     */
    public static int getScreenBrightness(Activity activity) {
        float window = activity.getWindow().getAttributes().screenBrightness;
        if (window >= 0) {
            return Math.round(window * 255);
        }
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }
}
