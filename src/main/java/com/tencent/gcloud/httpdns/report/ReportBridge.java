/*
 * Turns string-keyed event fields into JniWrapper calls on an event token. Two maps filled in the
 * static block classify the known keys. Long-valued keys go through addIL with a numeric ID,
 * string-valued keys go through addIS with a numeric ID, and any other key goes through addSS by
 * its name. A token is created by getEventToken, filled by add, sent by report and released by
 * recycleEventToken, and GCloudCoreReporter makes these calls in that order.
 */
package com.tencent.gcloud.httpdns.report;

import android.text.TextUtils;

import com.tencent.gcloud.httpdns.test.JniWrapper;
import com.tencent.msdk.dns.base.d.a;

import java.util.HashMap;
import java.util.Map;

final class ReportBridge {

    /**
     * The token value that means no event. GCloudCoreReporter checks getEventToken's result
     * against it, and add rejects it.
     */
    public static final long INVALID_EVENT_TOKEN = 0L;

    /**
     * The string-valued IDs start here: 110000 to 110002, then 110100 to 110106 after adding the
     * range.
     */
    private static final int GCLOUD_CORE_MONITOR_KEY_ID_BASE = 110000;
    /**
     * Separates each ID group from the next, so the first group has room for 100 IDs before the
     * second group starts.
     */
    private static final int GCLOUD_CORE_EVENT_KEY_ID_RANGE = 100;
    /**
     * The long-valued IDs are this plus the range: 100100 to 100105.
     */
    private static final int GCLOUD_CORE_MONITOR_KEY_ID_BASE_N_100 = 100000;

    /**
     * Capacity 6 matches the six long-valued keys put in the static block.
     */
    private static final Map<String, Integer> LONG_VALUE_KEY_ID_MAP =
            new HashMap<>(6);
    /**
     * Capacity 10 matches the ten string-valued keys.
     */
    private static final Map<String, Integer> STR_VALUE_KEY_ID_MAP =
            new HashMap<>(10);

    public interface GCLoudCoreEventKeyID {
        // Long value
        int RESULT_CODE =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE_N_100 + GCLOUD_CORE_EVENT_KEY_ID_RANGE;
        int ERROR_CODE =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE_N_100 + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 1;
        int SECOND_ERROR_CODE =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE_N_100 + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 2;
        int METHOD_TYPE =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE_N_100 + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 3;
        int SESSION_ID =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE_N_100 + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 4;
        int DURATION =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE_N_100 + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 5;

        // String value
        int GCLOUD_VERSION =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE;
        int GCLOUD_CORE_VERSION =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE + 1;
        int ACCOUNT_ID =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE + 2;

        int COMPONENT_NAME =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE + GCLOUD_CORE_EVENT_KEY_ID_RANGE;
        int COMPONENT_VERSION =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 1;
        int METHOD_NAME =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 2;
        int METHOD_PARAMS =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 3;
        int RESULT_DATA =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 4;
        int ERROR_MSG =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 5;
        int SECOND_ERROR_MSG =
                GCLOUD_CORE_MONITOR_KEY_ID_BASE + GCLOUD_CORE_EVENT_KEY_ID_RANGE + 6;
    }

    static {
        // Long value
        LONG_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.RESULT_CODE,
                GCLoudCoreEventKeyID.RESULT_CODE);
        // All 16 keys of GCLoudCoreEventKey land in exactly one of the two maps. As a result,
        // addSS only ever receives keys from outside that interface.
        LONG_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.ERROR_CODE,
                GCLoudCoreEventKeyID.ERROR_CODE);
        LONG_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.SECOND_ERROR_CODE,
                GCLoudCoreEventKeyID.SECOND_ERROR_CODE);
        LONG_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.METHOD_TYPE,
                GCLoudCoreEventKeyID.METHOD_TYPE);
        LONG_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.SESSION_ID,
                GCLoudCoreEventKeyID.SESSION_ID);
        LONG_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.DURATION,
                GCLoudCoreEventKeyID.DURATION);
        // String value
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.GCLOUD_VERSION,
                GCLoudCoreEventKeyID.GCLOUD_VERSION);
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.GCLOUD_CORE_VERSION,
                GCLoudCoreEventKeyID.GCLOUD_CORE_VERSION);
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.ACCOUNT_ID,
                GCLoudCoreEventKeyID.ACCOUNT_ID);
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.COMPONENT_NAME,
                GCLoudCoreEventKeyID.COMPONENT_NAME);
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.COMPONENT_VERSION,
                GCLoudCoreEventKeyID.COMPONENT_VERSION);
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.METHOD_NAME,
                GCLoudCoreEventKeyID.METHOD_NAME);
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.METHOD_PARAMS,
                GCLoudCoreEventKeyID.METHOD_PARAMS);
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.RESULT_DATA,
                GCLoudCoreEventKeyID.RESULT_DATA);
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.ERROR_MSG,
                GCLoudCoreEventKeyID.ERROR_MSG);
        STR_VALUE_KEY_ID_MAP.put(GCloudCoreReporter.GCLoudCoreEventKey.SECOND_ERROR_MSG,
                GCLoudCoreEventKeyID.SECOND_ERROR_MSG);
    }

    /**
     * Returns false for token 0, an empty key, or a value of a long key that is not a number,
     * without calling JniWrapper; otherwise returns what the chosen JniWrapper call returns.
     */
    public static boolean add(long token, String key, String value) {
        a.a("ReportBridge.add(" + key + ", " + value + ")");
        boolean result = true;
        if (INVALID_EVENT_TOKEN == token || TextUtils.isEmpty(key)) {
            result = false;
        } else {
            // After this, a null value reaches addIS or addSS as "". On the long path it fails to
            // parse.
            if (null == value) {
                value = "";
            }
            if (LONG_VALUE_KEY_ID_MAP.containsKey(key)) {
                // The value must parse as a decimal long. Anything else, including a null already
                // turned into "", is not added and add returns false.
                try {
                    // The long path works like this. For example, DURATION "37" becomes
                    // addIL(token, 100105, 37L), and RESULT_CODE "1" becomes addIL(token, 100100,
                    // 1L).
                    result = JniWrapper.addIL(token, LONG_VALUE_KEY_ID_MAP.get(key), Long.parseLong(value));
                } catch (NumberFormatException e) {
                    result = false;
                }
            } else if (STR_VALUE_KEY_ID_MAP.containsKey(key)) {
                // The string path works like this. For example, COMPONENT_NAME "HTTPDNS" becomes
                // addIS(token, 110100, "HTTPDNS").
                result = JniWrapper.addIS(token, STR_VALUE_KEY_ID_MAP.get(key), value);
            } else {
                // A key in neither map is sent with its own name as the key.
                result = JniWrapper.addSS(token, key, value);
            }
        }
        return result;
    }

    /**
     * Values 1, 2 and 3 are returned as they are, and anything else becomes TEST (1). For example,
     * 0 and 7 both give 1, and the 3 passed by HttpDnsService stays 3.
     */
    private static int getEnvironment(int env) {
        int result;
        switch (env) {
            case GCloudCoreReporter.Environment.TEST: {
                result = env;
                break;
            }
            case GCloudCoreReporter.Environment.RELEASE: {
                result = env;
                break;
            }
            case 3: {
                result = env;
                break;
            }
            default: {
                result = GCloudCoreReporter.Environment.TEST;
                break;
            }
        }
        return result;
    }

    public static long getEventToken(int env, String eventName) {
        a.a("ReportBridge.getEventToken(" + eventName + ")");
        // The environment is normalised before JniWrapper creates the event. The returned long is
        // the token itself, and the caller treats 0 as failure.
        return JniWrapper.createReportEvent(getEnvironment(env), eventName);
    }

    public static boolean recycleEventToken(long token) {
        a.a("ReportBridge.recycleEventToken()");
        // On the success path GCloudCoreReporter returns exactly this result.
        return JniWrapper.destroyReportEvent(token);
    }

    public static boolean report(long token) {
        a.a("ReportBridge.report()");
        // Does not release the token. The caller must still call recycleEventToken, whether or not
        // this succeeds.
        return JniWrapper.report(token);
    }
}
