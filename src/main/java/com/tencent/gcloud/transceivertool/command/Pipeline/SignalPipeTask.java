/*
 * Runs one remote signal command and records its outcome for reporting. The constructor copies the
 * incoming message into data and pre-fills result with empty fields. executeTask advances the
 * status, validates the task, then either toggles SDK logging through TransceiverManager or passes
 * the signal name as JSON to a registered game callback, timing that call. reportResult sends
 * result to ReportBase once the task has reached an end status, so executeTask must run first for
 * the report to carry outcome values.
 */
package com.tencent.gcloud.transceivertool.command.Pipeline;

import android.os.Build;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignalPipeTask extends TNetCommandTask {

    private String                      TAG = ConfigConsts.LOG_TAG;
    /**
     * Every report field is set to an empty string up front, so the report always has the same
     * keys even when execution stops early; event_id gets a fresh UUID for each task object, and
     * msg is copied into a new map rather than kept.
     */
    public SignalPipeTask(String name, long taskID, String type, Map<String, String> msg) {
        super();
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.result = new HashMap<String, String>();
        this.data = new HashMap<String, String>();
        this.data.putAll(msg);

        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("signal_name", "");
        result.put("signal_time", "");
        result.put("signal_result", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * Returns false only when the running SDK level is below ConfigConsts.MIN_OSVERSON; equal or
     * higher passes.
     */
    private boolean checkOSVerion(){
        if(Build.VERSION.SDK_INT < ConfigConsts.MIN_OSVERSON)
        {
            return false;
        }
        return true;
    }

    //检测前置条件
    public boolean checkParamValid(){
        if (data == null )
        {
            return false;
        }
        if ( !data.containsKey("type"))
        {
            return false;
        }
        if(!data.containsKey("signal"))
        {
            return false;
        }
        String signalname = data.get("signal");
        // The signal name must be 1 to 25 characters: "open" (4) passes, while an empty name or a
        // 26-character one fails the task as invalid.
        if(signalname== null || signalname.length() < 1 || signalname.length() > 25)
        {
            return false;
        }

        return true;
    }

    public void executeTask(){
        long exectime = System.currentTimeMillis();
        // 检测任务状态
        if(status == TaskStatus.TODO.getKey()){
            status = TaskStatus.DOING.getKey();
        }else if(status == TaskStatus.DOING.getKey()){
            status = TaskStatus.REDO.getKey();
        }else if(status!= TaskStatus.REDO.getKey()){
            LogUtil.e(TAG, String.format(
                    "[SignalPipeTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Begin,Current status is %d ", taskID, status));
        LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s",
                taskID, taskID, name, type, data.toString()));

        int errCode;
        try {
            // The count rises before the check, so if MAX_EXECUTE_COUNT were 3, the fourth call
            // would be the first to be discarded.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }

            if (!checkParamValid())
            {
                LogUtil.e(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Failed: CheckParamValid fail", taskID));
                status =  TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            if (!checkOSVerion()){//检测操作系统版本
                LogUtil.e(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Failed: CheckOSVerion fail", taskID));
                status =  TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
                return;

            }

            final String signalname = data.get("signal");
            if (signalname == null){
                LogUtil.e(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Failed: CheckContext fail", taskID));
                status =  TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                return;
            }


            // SDK 日志信号由 SDK 自身处理，其余信号交给游戏回调
            if (signalname.compareToIgnoreCase(ConfigConsts.SDK_OPEN_LOG) == 0)
            {

                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:sdk openSDKLogMode execute begin ", taskID, signalname));

                long cost = System.currentTimeMillis();

                // signal_time covers only this call, in milliseconds, and signal_result is its
                // integer return as text.
                int dret = TransceiverManager.getInstance().openSDKLogMode();
                long cosetimed = System.currentTimeMillis()-cost;
                result.put("signal_time", String.valueOf(cosetimed));

                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:sdk openSDKLogMode execute end ", taskID, signalname));
                result.put("signal_result", String.valueOf(dret));


                errCode = ErrorCode.SUCCESS.getKey();
            }
            else if (signalname.compareToIgnoreCase(ConfigConsts.SDK_CLOSE_LOG) == 0)
            {

                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:sdk closeSDKLogMode execute begin ", taskID, signalname));

                long cost = System.currentTimeMillis();
                // Same timing and result handling as the open branch, using closeSDKLogMode
                // instead.
                int dret = TransceiverManager.getInstance().closeSDKLogMode();

                long cosetimed = System.currentTimeMillis()-cost;
                result.put("signal_time", String.valueOf(cosetimed));

                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:sdk closeSDKLogMode execute end ", taskID, signalname));
                result.put("signal_result", String.valueOf(dret));

                errCode = ErrorCode.SUCCESS.getKey();
            }
            else {
                // With no callback registered, the missing-command code goes into both
                // signal_result and errorCode and signal_time is "0", yet the task still ends as
                // DONE below.
                if(TransceiverManager.getInstance().signalPipeCallback==null) {
                    LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Fail:game callback unregisted ", taskID));
                    result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());
                    result.put("signal_time", "0");
                    errCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
                }else{
                    LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:game callback execute begin ", taskID, signalname));

                    long cost = System.currentTimeMillis();
                    // The callback receives a JSON string such as {"signalpipe":"mysignal"}; a
                    // JSONException from put is caught by the general handler below.
                    JSONObject json=new JSONObject();
                    json.put("signalpipe", signalname);
                    int dret = TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(json.toString());
                    long cosetimed = System.currentTimeMillis()-cost;
                    result.put("signal_time", String.valueOf(cosetimed));

                    LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:game callback execute end ", taskID, signalname));
                    result.put("signal_result", String.valueOf(dret));


                    errCode = ErrorCode.SUCCESS.getKey();
                }
            }

            // Address, network type and signal name are recorded only when execution reaches this
            // point, so a task that fails earlier reports them as empty strings.
            errorCode = errCode;
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("signal_name", signalname);
            // 处理成功
            status = TaskStatus.DONE.getKey();
        }catch (Exception exp){
            // Any exception from the callback, the JSON building or the manager calls ends the
            // task as FAILED with the unknown-failure code, and fields not yet filled stay empty.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Fail:\n%s ", taskID, exp.toString()));
        }
        finally {
            LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d End ", taskID));
            // The finally block also runs for the returns inside the try block (discard, invalid
            // parameters, OS version), so event_code carries those error codes too, and
            // event_total_time counts from the start of executeTask.
            result.put("event_code", String.valueOf(errorCode));
            long lastTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(lastTime-exectime));
        }
    }

    public void reportResult(){
        // Only the end statuses DONE, FAILED and DISCARD get past the check; setting UPLOAD
        // afterwards keeps a second call from sending the same result again.
        LogUtil.i(TAG, "report status="+status);
        // 仅上报已结束且未上报的任务
        if (status != TaskStatus.UPLOAD.getKey() && status != TaskStatus.REDO.getKey()
                &&  status != TaskStatus.DOING.getKey() && status != TaskStatus.TODO.getKey() ) {
            ReportBase.getInstance().report2Tdm(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }

    }


}
