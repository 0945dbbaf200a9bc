/*
 * Base of one transceiver task. A subclass validates its parameters, runs and reports, and it
 * shares its progress through these public fields, which the manager reads and sets.
 */
package com.tencent.gcloud.transceivertool.command;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;

import java.util.HashMap;

/** A task of the transceiver's list; TransceiverManager runs executeTask then reportResult. */
public abstract class TNetCommandTask {
    protected String TAG = ConfigConsts.LOG_TAG;

    public int status = TaskStatus.TODO.getKey();
    public String name;
    public long taskID;
    public String type;
    public HashMap<String, String> data;
    public HashMap<String, String> result;
    public int errorCode = ErrorCode.SUCCESS.getKey();
    public int executeCount = 0;

    public abstract boolean checkParamValid();

    public abstract void executeTask();

    public abstract void reportResult();
}
