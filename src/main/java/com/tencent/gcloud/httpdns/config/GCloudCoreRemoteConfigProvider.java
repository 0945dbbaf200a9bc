package com.tencent.gcloud.httpdns.config;

import com.tencent.gcloud.httpdns.test.JniWrapper;
import com.tencent.msdk.dns.a.c.a;

/**
 * Each getter passes its key and default straight to JniWrapper and returns that result unchanged;
 * nothing is cached here.
 */
public final class GCloudCoreRemoteConfigProvider implements a {

    public boolean getBool(String group, boolean defaultValue) {
        return JniWrapper.getBool(group, defaultValue);
    }

    public long getLong(String group, long defaultValue) {
        return JniWrapper.getLong(group, defaultValue);
    }

    public double getDouble(String group, double defaultValue) {
        return JniWrapper.getDouble(group, defaultValue);
    }

    @Override
    public int getInt(String s, int i) {
        return JniWrapper.getInt(s, i);
    }

    public String getString(String group, String defaultValue) {
        return JniWrapper.getString(group, defaultValue);
    }
}
