package com.tencent.gcloud.transceivertool.util;

import android.content.Context;

import java.io.File;

/** File helpers of the transceiver. */
public class FileUtil {
    /** @return the app's external files dir, or its internal files dir when there is no external storage */
    public static String getExFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).exists();
    }
}
