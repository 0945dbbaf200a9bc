/*
 * Stand-in for the engine plug-in's native core behind JniWrapper (a Robolectric shadow). Report
 * events are kept by token until destroyed; each reported one is kept in REPORTED and written with
 * its fields (by key id or name) to a log line under the tag "GCloudCore". Config answers come from
 * gcloudcore.properties beside this file, else the caller's default.
 */
package com.tencent.gcloud.httpdns.test;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Robolectric runs these methods in place of JniWrapper's static methods while the shadow is
 * configured, so a test can read REPORTED to see each event that was sent.
 */
@Implements(JniWrapper.class)
public class ShadowJniWrapper {
    public static final List<String> REPORTED = new CopyOnWriteArrayList<>();
    private static final Properties CONFIG = new Properties();
    private static final AtomicLong NEXT_TOKEN = new AtomicLong(1);
    private static final Map<Long, Map<String, String>> EVENTS = new ConcurrentHashMap<>();

    static {
        try (InputStream in = ShadowJniWrapper.class.getResourceAsStream("gcloudcore.properties")) {
            CONFIG.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static boolean getBool(String key, boolean defaultValue) {
        String value = CONFIG.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Implementation
    protected static long getLong(String key, long defaultValue) {
        String value = CONFIG.getProperty(key);
        // A value that is present but not a number throws NumberFormatException instead of giving
        // the default; getInt and getDouble do the same.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    @Implementation
    protected static double getDouble(String key, double defaultValue) {
        String value = CONFIG.getProperty(key);
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    @Implementation
    protected static int getInt(String key, int defaultValue) {
        String value = CONFIG.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    @Implementation
    protected static String getString(String key, String defaultValue) {
        return CONFIG.getProperty(key, defaultValue);
    }

    @Implementation
    protected static long createReportEvent(int env, String eventName) {
        long token = NEXT_TOKEN.getAndIncrement();
        // The TreeMap keeps keys sorted, so a line lists number keys before "env" and "event",
        // e.g. {7=42, env=1, event=x}.
        Map<String, String> fields = new TreeMap<>();
        fields.put("env", String.valueOf(env));
        fields.put("event", eventName);
        EVENTS.put(token, fields);
        return token;
    }

    @Implementation
    protected static boolean addIL(long token, int keyId, long value) {
        return add(token, String.valueOf(keyId), String.valueOf(value));
    }

    @Implementation
    protected static boolean addIS(long token, int keyId, String value) {
        return add(token, String.valueOf(keyId), value);
    }

    @Implementation
    protected static boolean addSS(long token, String key, String value) {
        return add(token, key, value);
    }

    private static boolean add(long token, String key, String value) {
        Map<String, String> fields = EVENTS.get(token);
        if (fields == null) {
            return false;
        }
        fields.put(key, value);
        return true;
    }

    @Implementation
    protected static boolean report(long token) {
        Map<String, String> fields = EVENTS.get(token);
        if (fields == null) {
            return false;
        }
        String line = "report " + fields;
        REPORTED.add(line);
        Log.i("GCloudCore", line);
        return true;
    }

    @Implementation
    protected static boolean destroyReportEvent(long token) {
        return EVENTS.remove(token) != null;
    }
}
