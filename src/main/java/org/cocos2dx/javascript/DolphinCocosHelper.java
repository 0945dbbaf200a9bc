/*
 * Helps the game script with local files and APK installs. It reports the app's external files
 * directory and its own package path, and hands a downloaded APK to the system installer.
 * installApk checks the path, then picks one of two ways to share the file: a content URI from a
 * FileProvider on newer platforms, or a plain file URI after opening up permissions on older ones.
 * Each failure maps to a distinct negative code.
 */
package org.cocos2dx.javascript;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class DolphinCocosHelper {
    public DolphinCocosHelper() {

    }

    /**
     * Returns the app-specific directory on external storage. The empty subfolder name gives the
     * root of that area.
     */
    public static String getCacheSavePath()
    {
        Context context = AppActivity.getContext();
        return (context.getExternalFilesDir("").getAbsolutePath());
    }

    /**
     * Returns the path of the installed package archive that this app runs from.
     */
    public static String getCurrentApkPath()
    {
        Context context = AppActivity.getContext();
        return (context.getApplicationContext().getPackageResourcePath());
    }

    /**
     * Returns 0 once the installer activity is started. Returns -1 for an empty path or a path
     * that is not an existing regular file, -2 if a chmod process cannot be spawned, and -3 if no
     * activity handles the install intent.
     */
    public static int installApk(String apkpath)
    {
        Context context = AppActivity.getContext();
        if (apkpath == null || apkpath.length() == 0)
        {
            return -1;
        }

        if (!isFileExist(apkpath))
        {
            return -1;
        }
        File apkfile = new File(apkpath);

        ApplicationInfo appInfo = context.getApplicationInfo();
        int targetVersion = appInfo.targetSdkVersion;
        Log.d("CuIIPSMobile", "targetVersion=" + targetVersion);
        // File URIs shared outside the app are rejected by the platform when both the target SDK
        // and the device are at level 24 or above. Both must hold before a content URI is used;
        // otherwise a file URI is built.
        boolean useFileProvider = targetVersion >=24 && Build.VERSION.SDK_INT >=24;

        // An apk in app-private storage passed as a file uri must be readable by the installer, up to the files dir
        if (!useFileProvider && !apkpath.startsWith(Environment.getExternalStorageDirectory().getPath()) ){
            String privatePath = context.getFilesDir().getPath();
            String apkAbsolutePath = apkfile.getAbsolutePath();
            String currentPath = apkAbsolutePath;
            // Walks up from the APK toward the private files dir: the file gets 644 and each
            // parent directory gets 755. For example, with files dir /data/data/pkg/files and APK
            // /data/data/pkg/files/up/a.apk, it runs chmod 644 on a.apk, then 755 on up, and stops
            // at files. The match is an exact string compare, so a path outside that dir climbs
            // until getParent returns null.
            while(currentPath != null && !privatePath.equals(currentPath))
            {
                try {
                    String mode = currentPath.equals(apkAbsolutePath) ? "644" : "755";
                    String[] programDir = {"chmod", mode, currentPath};
                    Runtime.getRuntime().exec(programDir);
                    File file = new File(currentPath);
                    currentPath = file.getParent();
                } catch (IOException e) {
                    e.printStackTrace();
                    return -2;
                }
            }
        }
        Intent i = new Intent();
        // Needed because the context may not be an activity, and starting an activity from a
        // non-activity context requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction("android.intent.action.VIEW");
        Uri uri = null;

        if(useFileProvider){
            // Lets the installer read the content URI, which it could not open otherwise.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match a provider declared for this package with this exact
            // suffix, or getUriForFile cannot resolve the file.
            uri = FileProvider.getUriForFile(context, context.getPackageName()+".ApolloFileprovider", apkfile);
        }else{
            uri = Uri.fromFile(apkfile);
        }
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return -3;
        }
        return 0;
    }

    /**
     * True only for an existing regular file, so a directory at the path counts as missing.
     */
    public static boolean isFileExist(String filepath)
    {
        File file = new File(filepath);
        return file.exists() && file.isFile();
    }
}
