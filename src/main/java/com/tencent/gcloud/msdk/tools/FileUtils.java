package com.tencent.gcloud.msdk.tools;

import android.content.Context;

import com.tencent.gcloud.msdk.api.MSDKPlatform;

import java.io.File;

/**
 * The SDK's own folder.
 */
public class FileUtils {
    /**
     * The "msdk" folder in the app's private files when inner, else in its external files (which
     * other apps can be handed), made when missing.
     */
    public String filePathForMSDK(boolean inner) {
        Context context = MSDKPlatform.getActivity();
        File base = inner ? null : context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "msdk");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MSDKLog.e("can't make " + dir);
        }
        return dir.getAbsolutePath();
    }
}
