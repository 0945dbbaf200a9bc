/*
 * Supplies typed config values to the msdk library by forwarding each typed lookup to the
 * JniWrapper static method of the same type. The default is passed through unchanged, so
 * JniWrapper decides when it applies.
 */
package com.tencent.gcloud.httpdns.config;

import com.tencent.gcloud.httpdns.test.JniWrapper;
import com.tencent.msdk.dns.a.c.a;

public final class GCloudCoreRemoteConfigProvider implements a {

    public boolean getBool(String key, boolean defaultValue) {
        return JniWrapper.getBool(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return JniWrapper.getLong(key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        return JniWrapper.getDouble(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return JniWrapper.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return JniWrapper.getString(key, defaultValue);
    }
}
