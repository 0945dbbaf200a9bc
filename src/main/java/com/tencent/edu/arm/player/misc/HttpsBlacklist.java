package com.tencent.edu.arm.player.misc;

import android.os.Build;

public class HttpsBlacklist {
    /**
     * The device's name as maker and model, e.g. "Google Pixel 6".
     */
    public static String getMachineName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
