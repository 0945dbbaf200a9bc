/*
 * Looks up which DNS resolver this device uses, by asking a lookup service about the shared random
 * domain name held in TransceiverManager. It needs AutoInitTask to have set randomUrl and queued
 * this task first. executeTask may first refresh the stored IPv6 address, then sends the Base64
 * form of randomUrl and stores a non-empty reply in localDns4. The task ends as DONE on a reply,
 * REDO on an empty one, FAILED on a bad parameter or an exception, and DISCARD once it has run too
 * many times. reportResult sends nothing; it only moves a finished task to UPLOAD.
 */
package com.tencent.gcloud.transceivertool.command.AutoTask;

import android.util.Base64;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.util.HttpUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.util.HashMap;

public class AutoDnsTask extends TNetCommandTask {
    /**
     * The caller's map is copied, so later changes to it do not reach this task; result starts
     * empty.
     */
    public AutoDnsTask(String name, long taskid, String type, HashMap<String, String> data) {
        this.name = name;
        this.taskID = taskid;
        this.type = type;
        this.data = new HashMap<>();
        this.data.putAll(data);
        this.result = new HashMap<>();
    }

    @Override
    public boolean checkParamValid() {
        // randomUrl is the domain to look up; without it the task has nothing to query.
        if (TransceiverManager.getInstance().randomUrl == null) {
            return false;
        }
        return true;
    }

    @Override
    public void executeTask() {
        status = TaskStatus.DOING.getKey();
        LogUtil.i(TAG, "[AutoDnsTask.executeTask] Begin! ");
        try {
            // The counter rises on every call, REDO reruns included, so a task that keeps getting
            // empty replies ends as DISCARD once the count passes MAX_EXECUTE_COUNT.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[AutoDnsTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("[AutoDnsTask.executeTask] Taskid=%d Failed: CheckParamValid fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            String req_url = TransceiverManager.getInstance().randomUrl;

            // When IPv6 is in use, refresh the local IPv6 address first
            HttpUtil httpUtil = new HttpUtil();
            httpUtil.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
            httpUtil.setmReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            // The IPv6 refresh runs only when netprottype contains "6" and localIp6 already holds
            // more than three characters; in every other case the empty branch skips it.
            if ((!(TransceiverManager.getInstance().netprottype.contains("6")))
                    || TransceiverManager.getInstance().localIp6 == null
                    || TransceiverManager.getInstance().localIp6.length() <= 3) {
            } else {
                LogUtil.i(TAG, "[AutoDnsTask.executeTask]  begin get v6ip http request:");
                String req_ipv6_url = ConfigConsts.RELEASE_V6IP_HOST_URL;
                String getip_rsp = httpUtil.get(req_ipv6_url);
                LogUtil.i(TAG, "[AutoDnsTask.executeTask] v6ip url :" + req_ipv6_url);
                LogUtil.i(TAG, "[AutoDnsTask.executeTask] getip response:" + getip_rsp);
                // Only a reply containing ':' replaces localIp6, so a null body or a body without
                // a colon keeps the old address.
                if (getip_rsp != null && getip_rsp.contains(":")) {
                    TransceiverManager.getInstance().localIp6 = getip_rsp;
                }
            }


            // NO_WRAP keeps the encoded domain on one line, so it can be placed in the query
            // string as a single value.
            String base64_url = Base64.encodeToString(req_url.getBytes(), Base64.NO_WRAP);
            String url = String.format("%s?domain=%s", ConfigConsts.RELEASE_LDNS_HOST_URL, base64_url);
            LogUtil.i(TAG, "[AutoDnsTask.executeTask] autodns url :" + url);
            // The task waits MAX_SLEEPTIME before the lookup; an interrupt during this wait goes
            // to the catch block and marks the task FAILED.
            Thread.sleep(ConfigConsts.MAX_SLEEPTIME);
            String response = httpUtil.get(url);
            // A null or empty reply sets REDO so the task can be run again, and each rerun counts
            // toward MAX_EXECUTE_COUNT.
            if (response != null && response.length() > 0) {
                LogUtil.i(TAG, "[AutoDnsTask.executeTask] dns response:" + response);
                TransceiverManager.getInstance().localDns4 = response;
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            } else {
                LogUtil.e(TAG, "[AutoDnsTask.executeTask] Fail: autodns result is null");
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                status = TaskStatus.REDO.getKey();
                return;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "[AutoDnsTask.executeTask] Fail:\n" + e.toString());
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            status = TaskStatus.FAILED.getKey();
        } finally {
            // The finally block runs on every path, early returns included, and logs whatever
            // localDns4 holds at that point.
            LogUtil.i(TAG, "[AutoDnsTask.executeTask] Success:" + TransceiverManager.getInstance().localDns4);
        }
        return;
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        // Pending or retryable states keep their status; any other state, such as DONE, FAILED or
        // DISCARD, becomes UPLOAD, so the task is handled only once.
        if (status == TaskStatus.UPLOAD.getKey()
                || status == TaskStatus.REDO.getKey()
                || status == TaskStatus.DOING.getKey()
                || status == TaskStatus.TODO.getKey()) {
            return;
        }
        status = TaskStatus.UPLOAD.getKey();
    }

}
