/*
 * Sends one monitor event as a fixed sequence of ReportBridge calls. It gets a token for the
 * environment and event name, adds every map entry to it, reports it, and recycles it. The nested
 * interfaces hold the key names and coded values that callers put into the parameter map.
 * ReportBridge turns these keys into numeric IDs and parses some of the values as numbers.
 */
package com.tencent.gcloud.httpdns.report;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.d.a;

import java.util.Map;
import java.util.Set;

public final class GCloudCoreReporter {

    /**
     * Returns true only when a token is obtained, every entry is added, the report succeeds and
     * the recycle succeeds. An empty event name or a null map returns false without asking for a
     * token. An empty map still creates, reports and recycles a token.
     */
    public static boolean reportEvent(int env, String eventName, Map<String, String> parmas) {
        boolean result = true;
        a.a("GCloudCoreReporter.reportEvent(" + eventName + ")");
        if (!TextUtils.isEmpty(eventName) && null != parmas) {
            long token = ReportBridge.getEventToken(env, eventName);
            a.a("token: " + token);
            if (ReportBridge.INVALID_EVENT_TOKEN == token) {
                result = false;
            } else {
                Set<Map.Entry<String, String>> entrySet = parmas.entrySet();
                // Stops at the first entry that fails to add. The remaining entries are skipped,
                // and the else branch below recycles the token without reporting it.
                for (Map.Entry<String, String> entry : entrySet) {
                    if (!ReportBridge.add(token, entry.getKey(), entry.getValue())) {
                        result = false;
                        break;
                    }
                }
                // The token is recycled on both paths; after a report the result mirrors the recycle
                // call.
                if (result && ReportBridge.report(token)) {
                    result = ReportBridge.recycleEventToken(token);
                } else {
                    ReportBridge.recycleEventToken(token);
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Each of these 16 keys is mapped to a numeric ID in ReportBridge. Any other key string is
     * sent by its name.
     */
    public interface GCLoudCoreEventKey {
        String GCLOUD_VERSION = "gCloudVersion";
        String GCLOUD_CORE_VERSION = "gCloudCoreVersion";
        String ACCOUNT_ID = "accountID";

        String COMPONENT_NAME = "componentName";
        String COMPONENT_VERSION = "componentVersion";
        String METHOD_NAME = "methodName";
        String METHOD_PARAMS = "methodParams";
        String RESULT_CODE = "resultCode";
        String RESULT_DATA = "resultData";
        String ERROR_CODE = "errorCode";
        String SECOND_ERROR_CODE = "secondErrorCode";
        String ERROR_MSG = "errorMsg";
        String SECOND_ERROR_MSG = "secondErrorMsg";
        String METHOD_TYPE = "methodType";
        String SESSION_ID = "sessionID";
        String DURATION = "duration";
    }


    public interface ComponentName {
        String HTTP_DNS = "HTTPDNS";
        String GEM = "GEM";
    }


    /**
     * ReportBridge passes 1, 2 and also 3 through unchanged. Any other value becomes TEST.
     */
    public interface Environment {
        int TEST = 1;
        int RELEASE = 2;
    }

    /**
     * These values are strings because the map holds strings. RESULT_CODE is a long-valued key in
     * ReportBridge, so the values must stay decimal integers or the add fails.
     */
    public interface ResultCode {
        String FAILURE = "0";
        String SUCCESS = "1";
    }

    /**
     * METHOD_TYPE is also parsed as a long by ReportBridge. For example, "1" is sent as the number
     * 1.
     */
    public interface MethodType {
        String CORE = "1";
        String NORMAL = "2";
    }
}
