/*
 * Exposes static entry points whose work happens in native code, plus typed config lookups that
 * pass a key and a fallback value straight through to IT.getConfig.
 */
package com.tencent.gcloud.msdk.api.tools;

import com.tencent.gcloud.msdk.tools.IT;

public class MSDKTools {

    /**
     * These natives have no Java body; the JVM throws UnsatisfiedLinkError if one is called before
     * its native library is loaded.
     */
    public native static void setToolsObserver(MSDKToolsObserver observer);

    public native static String getLoginChannelOpenID(String channel);

    public native static boolean reportPrajna(String param);

    public native static boolean openPrajnaWebView(String param);

    public native static void openDeepLink(String url);

    public native static boolean isAppInstalled(String packageName);

    public native static boolean convertShortUrl(String url, String extraJson);


    /**
     * The static type of defVal picks the overload at compile time: GetConfig("k", 5) uses this
     * int form, GetConfig("k", 5L) the long form, and each returns the matching type.
     */
    public static int GetConfig(String key, int defVal) {
        return IT.getConfig(key, defVal);
    }

    public static long GetConfig(String key, long defVal) {
        return IT.getConfig(key, defVal);
    }

    public static boolean GetConfig(String key, boolean defVal) {
        return IT.getConfig(key, defVal);
    }

    public static String GetConfig(String key, String defVal) {
        return IT.getConfig(key, defVal);
    }

}
