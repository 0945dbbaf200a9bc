/*
 * Declares the native entry points: typed getters that look up a key and fall back to the given
 * default, and a report-event flow built around a long token.
 */
package com.tencent.gcloud.httpdns.test;

/** Entry points of the engine plug-in's native core: remote config and event reports. */
public final class JniWrapper {
    public static native boolean getBool(String key, boolean defaultValue);

    public static native long getLong(String key, long defaultValue);

    public static native double getDouble(String key, double defaultValue);

    public static native int getInt(String key, int defaultValue);

    public static native String getString(String key, String defaultValue);

    /**
     * Returns the token that the add, report and destroy methods below take as their first
     * argument.
     */
    public static native long createReportEvent(int env, String eventName);

    public static native boolean addIL(long token, int keyId, long value);

    public static native boolean addIS(long token, int keyId, String value);

    public static native boolean addSS(long token, String key, String value);

    public static native boolean report(long token);

    public static native boolean destroyReportEvent(long token);
}
