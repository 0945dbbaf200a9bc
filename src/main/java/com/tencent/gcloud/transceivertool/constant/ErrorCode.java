/*
 * Numeric result codes grouped by thousands: 1xxx data setup, 2xxx files and I/O, 3xxx task limits
 * and support, 4xxx parameters, 5xxx HTTP and auth, 6xxx process runs. SUCCESS is 0.
 */
package com.tencent.gcloud.transceivertool.constant;

/** Result codes of the transceiver's tasks, reported as event_code. */
public enum ErrorCode {
    SUCCESS(0),
    ERROR_DATA_INIT_INVALID(1001),
    ERROR_DATA_INIT_PARSE(1002),
    ERROR_SYSTEM_IO(2001),
    ERROR_SYSTEM_NO_FILE(2002),
    ERROR_SYSTEM_FILELIST_EMPTY(2003),
    ERROR_SYSTEM_FILE_SIZE(2004),
    ERROR_SYSTEM_COMPRESS(2005),
    ERROR_PRIVATE_FILE(2006),
    ERROR_TASK_OVER_MAXIMUM(3001),
    ERROR_TASK_FAIL_UNKNOWN(3002),
    ERROR_STATUS_UNSUPPORT(3003),
    ERROR_OSVERSION_UNSUPPORT(3004),
    ERROR_PARAM_TASK_INVALID(4001),
    ERROR_PARAM_REQ_INVALID(4002),
    ERROR_HTTP_RESP_NULL(5001),
    ERROR_AUTH_DECRYPT(5002),
    ERROR_PROCESS_EXECUTE_READ(6001),
    ERROR_PROCESS_NO_CMD(6002);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The key as text for string maps, so ERROR_SYSTEM_IO gives "2001".
     */
    public String getKeyStr() {
        return String.valueOf(key);
    }
}
