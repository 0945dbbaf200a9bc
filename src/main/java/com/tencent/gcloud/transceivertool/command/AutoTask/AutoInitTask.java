/*
 * Starts a detection run. It builds a request from the device and session fields in
 * TransceiverManager, posts it to the cloud-config URL, parses the JSON task list and appends a
 * task object for each supported entry to the shared taskList. When an entry needs DNS data, a
 * random domain name is generated once into randomUrl. After a successful query, prepareAutoDns
 * resolves that name and inserts an AutoDnsTask near the front of the list. executeTask records
 * the total time, split into DNS preparation and the rest, and reportResult sends these results to
 * Tdm once the task reaches a final state.
 */
package com.tencent.gcloud.transceivertool.command.AutoTask;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.DetectNet.BoceTask;
import com.tencent.gcloud.transceivertool.command.DetectNet.HttpBoceTask;
import com.tencent.gcloud.transceivertool.command.DetectNet.PingTask;
import com.tencent.gcloud.transceivertool.command.DetectNet.TracertTask;
import com.tencent.gcloud.transceivertool.command.Pipeline.SignalPipeTask;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.command.TransferFile.TransferFileTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.json.CCTaskConfig;
import com.tencent.gcloud.transceivertool.json.CCTaskConfigSub;
import com.tencent.gcloud.transceivertool.json.CCTaskReq;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.HttpUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AutoInitTask extends TNetCommandTask {

    public AutoInitTask(String name, long taskid, String type, HashMap<String, String> data) {
        this.name = name;
        this.taskID = taskid;
        this.type = type;
        this.data = new HashMap<>();
        this.data.putAll(data);
        this.result = new HashMap<>();
        // response_code starts empty, so the report always has this key even when the query fails
        // before any parsing.
        this.result.put("response_code", "");
    }

    /**
     * Returns 0 without doing anything when randomUrl is unset or localDns4 already holds more
     * than one character. Otherwise it resolves randomUrl and queues an AutoDnsTask only if the
     * lookup did not throw, and it returns the elapsed milliseconds in either case.
     */
    private long prepareAutoDns() {

        if (TransceiverManager.getInstance().randomUrl == null) {
            return 0;
        }
        if (TransceiverManager.getInstance().localDns4 != null
                && TransceiverManager.getInstance().localDns4.length() > 1) {
            return 0;
        }
        LogUtil.i(TAG, String.format("[AutoInitTask.prepareAutoDns] randomUrl = %s", TransceiverManager.getInstance().randomUrl));

        long startTime = System.currentTimeMillis();
        try {

            InetAddress.getByName(TransceiverManager.getInstance().randomUrl);
            long taskId = 1;
            // Index 1 puts the DNS task right after the first queued entry. An empty list uses a
            // plain add, because add(1, ...) on an empty list throws IndexOutOfBoundsException.
            if (TransceiverManager.getInstance().taskList.size() > 0) {
                TransceiverManager.getInstance().taskList.add(1, new AutoDnsTask("dns", taskId, "dns", new HashMap<String, String>()));
            } else {
                TransceiverManager.getInstance().taskList.add(new AutoDnsTask("dns", taskId, "dns", new HashMap<String, String>()));
            }
        } catch (Exception e) {
            // Any exception from the lookup or the insert ends here; no DNS task is queued, but
            // the elapsed time is still returned.
            LogUtil.i(TAG, "[AutoInitTask.prepareAutoDns] InetAddress.getByName timeout");
        }
        long timeConsume = System.currentTimeMillis() - startTime;
        LogUtil.i(TAG, String.format("[AutoInitTask.prepareAutoDns] getByName cost time is %d", timeConsume));

        return timeConsume;
    }

    /**
     * 在建立网络状态检测之前，向后台服务器发送包含有手机状态以及ID等信息的请求，解析服务器返回的响应，根据响应建立网络状态检测任务
     */
    private boolean queryTaskFromCloud(String cc_url, String requestParam) {
        // Names of entries that need a random probe domain; case is ignored because the names are
        // lower-cased before the check.
        ArrayList<String> taskNames = new ArrayList<>(10);
        taskNames.add("ldns");
        taskNames.add("ping");
        taskNames.add("boce");
        taskNames.add("httpboce");
        taskNames.add("signal");
        taskNames.add("tracert");

        TNetCommandTask task;
        String response;
        CCTaskConfig ccTaskConfig = new CCTaskConfig();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
        httpUtil.setmReadTimeout(ConfigConsts.MAX_HTTPSTIME);
        response = httpUtil.post(cc_url, requestParam);
        LogUtil.i(TAG, String.format("[AutoInitTask.queryTaskFromCloud] cloudconfig response:%s\n", response));
        // A null reply sets ERROR_HTTP_RESP_NULL, which executeTask turns into REDO;
        // cloudConfigResp records the literal text "null".
        if (response == null) {
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            TransceiverManager.getInstance().cloudConfigResp = "null";
            return false;
        }
        try {
            TransceiverManager.getInstance().cloudConfigResp = response;
            ccTaskConfig.parseJson(new JSONObject(response));
            result.put("response_code", String.valueOf(ccTaskConfig.code));
            TransceiverManager.getInstance().localIp4 = ccTaskConfig.ip;

            // Only the first entries are used, in server order: with 8 entries and a cap of 5,
            // entries 0 to 4 are handled and the rest are ignored.
            int number = ccTaskConfig.task.size();
            if (number > ConfigConsts.MAX_TASK_NUM) {
                number = ConfigConsts.MAX_TASK_NUM;
            }
            for (CCTaskConfigSub sub : ccTaskConfig.task.subList(0, number)) {
                // "log" and "signal" are checked before taskNames, so a signal entry never reaches
                // the inner branch. An "ldns" entry matches taskNames but no inner case, so it
                // only sets randomUrl and queues no task.
                if (sub.name.compareToIgnoreCase("log") == 0) {
                    task = new TransferFileTask(sub.name, sub.taskID, "log", sub.msg);
                    TransceiverManager.getInstance().taskList.add(task);
                } else if (sub.name.compareToIgnoreCase("signal") == 0) {
                    task = new SignalPipeTask(sub.name, sub.taskID, "signal", sub.msg);
                    TransceiverManager.getInstance().taskList.add(task);
                } else if (taskNames.contains(sub.name.toLowerCase())) {
                    // randomUrl is generated only once; all later entries, and AutoDnsTask, reuse
                    // the same name.
                    if (TransceiverManager.getInstance().randomUrl == null) {
                        String uuid = CosSigUtil.getUUID();
                        TransceiverManager.getInstance().randomUrl = String.format("%s.dnsprobe.example", uuid);
                    }
                    if (sub.name.compareToIgnoreCase("ping") == 0) {
                        task = new PingTask(sub.name, sub.taskID, "ping", sub.msg);
                        TransceiverManager.getInstance().taskList.add(task);
                    } else if (sub.name.compareToIgnoreCase("boce") == 0) {
                        task = new BoceTask(sub.name, sub.taskID, "boce", sub.msg);
                        TransceiverManager.getInstance().taskList.add(task);
                    } else if (sub.name.compareToIgnoreCase("httpboce") == 0) {
                        task = new HttpBoceTask(sub.name, sub.taskID, "httpboce", sub.msg);
                        TransceiverManager.getInstance().taskList.add(task);
                    } else if (sub.name.compareToIgnoreCase("tracert") == 0) {
                        task = new TracertTask(sub.name, sub.taskID, "tracert", sub.msg);
                        TransceiverManager.getInstance().taskList.add(task);
                    }

                } else {
                    // Unknown names are logged and skipped; they do not make the query fail.
                    LogUtil.i(TAG, String.format("[AutoInitTask.queryTaskFromCloud] unsupport task type %s", sub.name));
                }
            }
            // Returns true even when no task was queued, for example when the server list is
            // empty.
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "[AutoInitTask.queryTaskFromCloud] Parse Remote response Fail!");
            e.printStackTrace();
            errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getKey();
            return false;
        }

    }


    @Override
    public boolean checkParamValid() {
        return true;
    }

    @Override
    public void executeTask() {
        // The run limit is checked before the status change, so even a REDO task is discarded once
        // it passes MAX_EXECUTE_COUNT.
        executeCount++;
        if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
            LogUtil.e(TAG, String.format("[AutoInitTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
            status = TaskStatus.DISCARD.getKey();
            errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
            return;
        }
        long beginAt = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status != TaskStatus.REDO.getKey()) {
            LogUtil.e(TAG, String.format("[AutoInitTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("[AutoInitTask.executeTask] Taskid=%d Begin,Current status is %d ", taskID, status));
        LogUtil.i(TAG, String.format("[AutoInitTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, data.toString()));

        if (!checkParamValid()) {
            errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            return;
        }
        CCTaskReq ccTaskReq = new CCTaskReq(TransceiverManager.getInstance().openid, TransceiverManager.getInstance().version,
                TransceiverManager.getInstance().netprottype, TransceiverManager.getInstance().netaccesstype,
                TransceiverManager.getInstance().appid);
        long ldnsCostTime = 0;
        String cc_url = ConfigConsts.RELEASE_CLOUDCONFIG_URL;
        String requestParam = ccTaskReq.generatePostParam();
        // When no request body can be built, no query is sent, but the timing results below are
        // still recorded.
        if (requestParam == null) {
            LogUtil.e(TAG, String.format("[AutoInitTask.executeTask] Taskid=%d Failed,generate request info failed ", taskID));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        } else {
            LogUtil.i(TAG, String.format("[AutoInitTask.executeTask] Taskid=%d  request info \n%s ", taskID, requestParam));
            if (queryTaskFromCloud(cc_url, requestParam)) {
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
                // DNS preparation runs only after a successful query, because that is where
                // randomUrl may get set. Its duration is measured on its own.
                ldnsCostTime = prepareAutoDns();
            } else {
                if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                    status = TaskStatus.REDO.getKey();
                    LogUtil.e(TAG, String.format("[AutoInitTask.executeTask] Taskid=%d Failed,response info is null ", taskID));
                } else {
                    status = TaskStatus.FAILED.getKey();
                    LogUtil.e(TAG, String.format("[AutoInitTask.executeTask] Taskid=%d Failed,parse response info failed ", taskID));
                }
            }

        }

        // http_time is the total minus the DNS time, for example 900 ms total with 300 ms DNS
        // gives 600; it also covers building the request and parsing.
        long costTime = System.currentTimeMillis() - beginAt;
        LogUtil.i(TAG, String.format("[AutoInitTask.init] process done,cost %dms,errorCode=%d", costTime, errorCode));
        result.put("task_num", String.valueOf(TransceiverManager.getInstance().taskList.size()));
        result.put("ldns_time", String.valueOf(ldnsCostTime));
        result.put("http_time", String.valueOf(costTime - ldnsCostTime));
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(costTime));
        // This timestamp is set on every path that reaches here, failed queries included; the
        // early returns above do not set it.
        TransceiverManager.getInstance().lastQueryTaskCloudTime = System.currentTimeMillis();
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        if (status == TaskStatus.UPLOAD.getKey()
                || status == TaskStatus.REDO.getKey()
                || status == TaskStatus.DOING.getKey()
                || status == TaskStatus.TODO.getKey()) {
            return;
        }
        // Only final states get this far, and the switch to UPLOAD right after stops the same
        // result from being sent twice.
        ReportBase.getInstance().report2Tdm(type, result);
        status = TaskStatus.UPLOAD.getKey();
    }
}
