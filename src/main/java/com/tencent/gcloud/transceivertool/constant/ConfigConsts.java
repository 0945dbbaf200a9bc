package com.tencent.gcloud.transceivertool.constant;

/**
 * Settings of the transceiver. The three server URLs hold host and path without a scheme;
 * TransceiverManager.init puts the game's last package segment in front of the cloud-config host
 * and "https://" in front of all three.
 */
public class ConfigConsts {
    public static final String VERSION = "1.0.0";
    public static final String LOG_TAG = "TransceiverTool";
    /** Marker file under the external files dir: while it exists the debug log is on and written to it. */
    public static final String DEBUG_LOG_FILE = "transceiver_debug.log";

    public static String RELEASE_CLOUDCONFIG_URL = ".transceiver.example/cloudconfig";
    public static String RELEASE_LDNS_HOST_URL = "ldns.transceiver.example/ldns";
    public static String RELEASE_V6IP_HOST_URL = "v6ip.transceiver.example/ip";

    public static final int MAX_TASKLIST_SIZE = 100;
    public static final long MIN_QUERY_TASKCLOUD_INTERVAL = 10 * 60 * 1000L;
    public static final int MAX_EXECUTE_COUNT = 3;
    public static final int MAX_TASK_NUM = 10;
    public static final int MAX_HTTPSTIME = 10000;
    public static final int MAX_HTTPTIME = 5000;
    public static final long MAX_SLEEPTIME = 1000L;

    public static final int DEFAULT_PING_COUNT = 4;
    public static final int DEFAULT_PING_SIZE = 32;
    public static final int DEFAULT_TRACERT_MAX_HOP = 30;
    public static final int DEFAULT_TRACERT_METHOD = 1;
    public static final int MAX_RANGE_SIZE = 1024 * 1024;

    public static final int MIN_OSVERSON = 21;
    public static final String SDK_OPEN_LOG = "sdk_open_log";
    public static final String SDK_CLOSE_LOG = "sdk_close_log";

    public static final String COS_DEFAULT_BUCKET = "transceiver-log";
    public static final int FILE_DEFAUT_MAXNUM = 10;
    public static final int FILE_DEFAUT_MAXSIZE = 10 * 1024 * 1024;
}
