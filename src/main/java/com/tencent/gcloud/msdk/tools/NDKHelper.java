package com.tencent.gcloud.msdk.tools;

/**
 * Loads the SDK core's native library (the natives of api.tools.MSDKTools) once.
 */
public class NDKHelper {
    private static boolean sLoaded;

    public static synchronized void loadSO() {
        if (sLoaded) {
            return;
        }
        try {
            System.loadLibrary("msdkcore");
            sLoaded = true;
            MSDKLog.d("native library msdkcore loaded");
        } catch (UnsatisfiedLinkError e) {
            MSDKLog.e("native library msdkcore can't be loaded : " + e.getMessage());
        }
    }
}
