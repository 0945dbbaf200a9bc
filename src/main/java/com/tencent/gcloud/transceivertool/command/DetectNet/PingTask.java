/*
 * Runs a ping probe against one host as a scheduled task and fills a string map with the outcome
 * for reporting. executeTask advances the task status, validates and normalizes the parameters in
 * data, resolves the host through local DNS, keeps the first IPv4 and the first IPv6 address, and
 * shells out to ping or ping6 through doPingCmd. parseDetailFromPing then scrapes TTL, round-trip
 * times and packet counts from the command text into result. In "all" mode with both address
 * families, the v4 address is pinged here and a v6-only copy of the task is appended to the
 * manager's shared task list. reportResult sends result once the task has reached a final status,
 * then marks it uploaded.
 */
package com.tencent.gcloud.transceivertool.command.DetectNet;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;
import com.tencent.gcloud.transceivertool.util.NetUtil;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class PingTask extends TNetCommandTask {

    /**
     * Set once a v6 follow-up task has been queued, so running this same task again after a retry
     * does not queue a second copy.
     */
    private boolean hasDevided = false;

    public PingTask(String name, long taskID, String tdmType, HashMap<String, String> data) {
        this.name = name;
        this.taskID = taskID;
        this.type = tdmType;
        // The caller's map is copied, so the normalization done later in checkParamValid changes
        // only this task's parameters.
        this.data = new HashMap<String, String>();
        this.data.putAll(data);

        // Every report key is pre-filled with an empty string, so the reported map keeps the same
        // keys even when a step never runs or fails.
        this.result = new HashMap<String, String>();
        this.result.put("taskid", String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);

        this.result.put("client_type", "");
        this.result.put("client_iptype", "");
        this.result.put("client_addr", "");
        this.result.put("server_addr", "");
        this.result.put("local_dns", "");
        this.result.put("domain", "");
        this.result.put("network_type", "");

        this.result.put("ttl", "");
        this.result.put("send_pkg", "");
        this.result.put("rece_pkg", "");
        this.result.put("min_rtt", "");
        this.result.put("max_rtt", "");
        this.result.put("avg_rtt", "");
        this.result.put("pkg_loss_rate", "");

        this.result.put("dns_resolve_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    /**
     * Runs the command and parses whatever output it produced. Example: suffix "6", count "5",
     * size "32" and host "::1" give "ping6 -c 5 -s 32 ::1". Returns SUCCESS unless starting the
     * process or reading its output throws.
     */
    private int doPingCmd(String host, String count, String size, String suffix) {
        int errorcode = ErrorCode.SUCCESS.getKey();
        String cmd = String.format("ping%s -c %s -s %s %s", suffix, count, size, host);
        StringBuilder sb = new StringBuilder();
        Process process = null;
        InputStreamReader stream = null;
        LineNumberReader reader = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            // Stderr is drained first and then stdout, both into one buffer, so error text from
            // ping reaches the parser along with the normal output.
            stream = new InputStreamReader(process.getErrorStream());
            reader = new LineNumberReader(stream);
            String string;
            while((string = reader.readLine())!=null){
                sb.append(string);
                sb.append("\n");
            }

            stream = new InputStreamReader(process.getInputStream());
            reader = new LineNumberReader(stream);
            while((string = reader.readLine())!=null){
                sb.append(string);
                sb.append("\n");
            }
        } catch (Exception e) {
            errorcode = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, "[PingTask.doPingCmd]ERROR\n" + e.toString());
        } finally {
            try {
                if (stream != null)
                    stream.close();
                if (process != null)
                    process.destroy();
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 无论执行是否出错，都解析已读取到的输出
        HashMap<String, String> res = parseDetailFromPing(sb.toString());
        // parseDetailFromPing always returns all seven keys, so any statistic not found in the
        // output overwrites the result with an empty string.
        this.result.put("ttl", res.get("ttl"));
        this.result.put("send_pkg", res.get("send_pkg"));
        this.result.put("rece_pkg", res.get("rece_pkg"));
        this.result.put("min_rtt", res.get("min_rtt"));
        this.result.put("max_rtt", res.get("max_rtt"));
        this.result.put("avg_rtt", res.get("avg_rtt"));
        this.result.put("pkg_loss_rate", res.get("pkg_loss_rate"));

        return errorcode;
    }

    /**
     * Scrapes statistics from lowercased ping text by substring search. Only the first "ttl"
     * occurrence counts. For example, "icmp_seq=1 ttl=57 time=3.1 ms" is cut at "ttl", then after
     * "=", then at the first space, which gives "57".
     */
    private HashMap<String, String> parseDetailFromPing(String result) {
        LogUtil.v(TAG, String.format("[PintTask.parseDetailFromPing] ping result:\n%s ", result));
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("pkg_loss_rate", "");
        res.put("min_rtt", "");
        res.put("avg_rtt", "");
        res.put("max_rtt", "");
        res.put("send_pkg", "");
        res.put("rece_pkg", "");
        res.put("ttl", "");

        if (result != null && result.length() > 0) {
            result = result.toLowerCase();
            try {
                //解析TTL
                if (result.contains("ttl")) {
                    String ttl = result.substring(result.indexOf("ttl"));
                    ttl = ttl.substring(ttl.indexOf("=") + 1).split(" ")[0];
                    res.put("ttl", String.valueOf(Integer.parseInt(ttl)));
                }

                //解析三时延
                if (result.contains("rtt")) {
                    // Skips "= " after the first "rtt". For example, "rtt min/avg/max/mdev =
                    // 1.2/3.4/5.6/0.7 ms" splits into 1.2, 3.4 and 5.6 for min, avg and max.
                    String time = result.substring(result.indexOf("rtt"));
                    time = time.substring(time.indexOf("=") + 2);
                    String[] rtts = time.split("/");
                    res.put("min_rtt", String.valueOf(Float.parseFloat(rtts[0])));
                    res.put("avg_rtt", String.valueOf(Float.parseFloat(rtts[1])));
                    res.put("max_rtt", String.valueOf(Float.parseFloat(rtts[2])));
                }

                //解析传包情况
                float tmpSend = 0;
                float tmpRece = 0;
                float tmpDie = 0;
                float tmpLoss = 0;

                if (result.contains("statistics")) {
                    // Takes the line right after the one that mentions "statistics". For example,
                    // "5 packets transmitted, 4 received, 20% packet loss, time 4005ms" gives send
                    // 5, received 4 and loss 20. The "time" piece matches no branch and is
                    // ignored.
                    String send = result.substring(result.indexOf("\n", result.indexOf("statistics")) + 1);
                    send = send.substring(0, send.indexOf("\n"));
                    String[] sends = send.split(",");
                    for (String tmp : sends) {
                        if (tmp.contains("packets transmitted")) {
                            tmpSend = Float.parseFloat(tmp.substring(0, tmp.indexOf("packets transmitted")));
                        } else if (tmp.contains("received")) {
                            tmpRece = Float.parseFloat(tmp.substring(0, tmp.indexOf("received")));
                        } else if (tmp.contains("errors")) {
                            tmpDie = Float.parseFloat(tmp.substring(0, tmp.indexOf("errors")));
                        } else if (tmp.contains("packet loss")) {
                            tmpLoss = Float.parseFloat(tmp.substring(0, tmp.indexOf("%")));
                        }
                    }
                }

                // 判断发送的传包是否是全部丢失
                if (result.contains("100%") && !result.contains("exceed")) {
                    res.put("pkg_loss_rate", String.valueOf(tmpLoss));
                    res.put("rece_pkg", String.valueOf(tmpRece));
                    res.put("send_pkg", String.valueOf(tmpSend));
                } else if (tmpSend != 0) {
                    // 针对统计传包的情况
                    res.put("pkg_loss_rate", String.valueOf((tmpSend - tmpRece) * 100 / tmpSend));
                    res.put("send_pkg", String.valueOf(tmpSend));
                    res.put("rece_pkg", String.valueOf(tmpRece));
                } else if(tmpLoss != 0){
                    // Only a percentage was found, so no packet counts are reported.
                    res.put("pkg_loss_rate", String.valueOf(tmpLoss));
                } else if ((tmpRece + tmpDie) != 0) {
                    // 未统计发送包数的情况
                    tmpSend = tmpRece + tmpDie;
                    res.put("pkg_loss_rate", String.valueOf(tmpDie * 100 / tmpSend));
                    res.put("send_pkg", String.valueOf(tmpSend));
                    res.put("rece_pkg", String.valueOf(tmpRece));
                } else {
                    res.put("pkg_loss_rate", String.valueOf(tmpLoss));
                }

            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, "[PingTask.parseDetailFromPing]ERROR\n" + e.toString());
            }
        }
        return res;
    }

    // 检查参数是否有效
    @Override
    public boolean checkParamValid() {
        // Rejects the task only when "type" is missing or "host" is missing or empty; the value of
        // "type" is not checked. The optional fields are repaired in place rather than rejected. A
        // count outside 1..10 or non-numeric (for example "20", or null, which makes
        // Integer.valueOf throw) becomes the default. The size is bounded to 1..64 the same way. A
        // missing v4v6 becomes "all".
        if (data == null)
            return false;
        if (!data.containsKey("type"))
            return false;
        if (!data.containsKey("host") || data.get("host") == null || data.get("host").length() < 1) {
            return false;
        }
        // 预处理可选参数
        try {
            int num = Integer.valueOf(data.get("count"));
            if (num > 10 || num < 1)
                data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
        } catch (Exception e) {
            data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
        }
        try {
            int num = Integer.valueOf(data.get("size"));
            if (num > 64 || num < 1)
                data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
        } catch (Exception e) {
            data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
        }
        if (!data.containsKey("v4v6") || data.get("v4v6") == null) {
            data.put("v4v6", "all");
        }
        return true;
    }

    //execute task
    @Override
    public void executeTask() {
        // Taken before the status check, so event_total_time covers validation, DNS and the ping.
        long mTimeStart = System.currentTimeMillis();
        // 设置任务的状态为进行中
        if (this.status == TaskStatus.TODO.getKey()) {
            this.status = TaskStatus.DOING.getKey();
        } else if (this.status == TaskStatus.DOING.getKey()) {
            this.status = TaskStatus.REDO.getKey();
        } else if (this.status == TaskStatus.REDO.getKey()) {
            // Nothing
        } else {
            LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", this.taskID, this.status));
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }

        LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d Begin,Current status is %d ", this.taskID, this.status));
        LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", this.taskID, this.taskID, this.name, this.type, data.toString()));
        try {
            // 超过最大执行次数不再执行
            this.executeCount++;
            if (this.executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d Discard: it has run %d times", this.taskID, this.executeCount));
                this.status = TaskStatus.DISCARD.getKey();
                this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }

            if(!checkParamValid()) {
                LogUtil.e(TAG,String.format("[PingTask.executeTask] Taskid=%d Fail: checkParamValid false", this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            String host = data.get("host");
            this.result.put("domain",host);

            // 获取当前网络状态
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_type", TransceiverManager.getInstance().netprottype);

            // 获取当前 host ip地址
            long timeDns = System.currentTimeMillis();
            ArrayList<String> hostIp = NetUtil.getIPByLocalDns(host);
            long timeDnsTotal = System.currentTimeMillis() - timeDns;
            this.result.put("dns_resolve_time", String.valueOf(timeDnsTotal));

            String v6ip = null;
            String v4ip = null;
            // Each returned string is classified with InetAddress.getByName. Only the first
            // address of each family in list order is kept, and the rest are ignored.
            for(int i=0;i<hostIp.size();i++) {
                if (InetAddress.getByName(hostIp.get(i)) instanceof Inet6Address) {
                    if (v6ip == null)
                        v6ip = hostIp.get(i);
                } else if (InetAddress.getByName(hostIp.get(i)) instanceof Inet4Address) {
                    if (v4ip == null)
                        v4ip = hostIp.get(i);
                }
            }
            LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", this.taskID,v4ip,v6ip,data.get("v4v6")));

            // ping
            if (data.get("v4v6").compareToIgnoreCase("all") == 0) {
                if (v4ip != null) {
                    this.result.put("client_addr",TransceiverManager.getInstance().localIp4);
                    this.result.put("server_addr",v4ip);
                    this.result.put("local_dns",TransceiverManager.getInstance().localDns4);
                    this.result.put("client_iptype","4");
                    this.errorCode = doPingCmd(v4ip, data.get("count"), data.get("size"), "");
                }
                // With both families in "all" mode, the v6 ping is not run here. A copy of data
                // with v4v6 set to "v6" becomes a new PingTask with the same name and taskID, so
                // its result is reported as a separate event. When only a v6 address exists, it is
                // pinged here with ping6.
                if (v6ip != null && !hasDevided) {
                    if(v4ip != null) {
                        //add task
                        HashMap<String, String> v6 = new HashMap<String, String>();
                        v6.putAll(data);
                        v6.put("v4v6", "v6");
                        TransceiverManager.getInstance().taskList.add(new PingTask(this.name, this.taskID, "ping", v6));
                        LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s",this.taskID,host,v4ip,v6ip,data.get("v4v6")));
                        hasDevided = true;
                    } else {
                        this.result.put("client_addr",TransceiverManager.getInstance().localIp6);
                        this.result.put("server_addr",v6ip);
                        this.result.put("local_dns",TransceiverManager.getInstance().localDns6);
                        this.result.put("client_iptype","6");
                        this.errorCode = doPingCmd(v6ip, data.get("count"), data.get("size"), "6");
                    }
                }
            } else if (data.get("v4v6").compareToIgnoreCase("v6") == 0) {
                // In "v6" mode without a resolved v6 address, no ping runs and server_addr stays
                // empty.
                if (v6ip != null) {
                    this.result.put("client_addr",TransceiverManager.getInstance().localIp6);
                    this.result.put("server_addr",v6ip);
                    this.result.put("local_dns",TransceiverManager.getInstance().localDns6);
                    this.result.put("client_iptype","6");
                    this.errorCode = doPingCmd(v6ip, data.get("count"), data.get("size"), "6");
                }
            } else if (data.get("v4v6").compareToIgnoreCase("v4") == 0) {
                if (v4ip != null) {
                    this.result.put("client_addr",TransceiverManager.getInstance().localIp4);
                    this.result.put("server_addr",v4ip);
                    this.result.put("local_dns",TransceiverManager.getInstance().localDns4);
                    this.result.put("client_iptype","4");
                    this.errorCode = doPingCmd(v4ip, data.get("count"), data.get("size"), "");
                }

            }

            // DONE is set even when no address resolved and nothing was pinged. A ping problem
            // shows only through errorCode.
            this.status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            // Any exception in resolution, address classification or the result updates ends the
            // task as FAILED with a generic error code.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d Fail:\n%s", this.taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d End! ", this.taskID));
            // Runs for every path that entered the try, including the discard and
            // invalid-parameter returns, so those reports still carry an event code and a
            // duration.
            this.result.put("event_code", String.valueOf(this.errorCode));
            long mTimeEnd = System.currentTimeMillis();
            long total = mTimeEnd - mTimeStart;
            this.result.put("event_total_time", String.valueOf(total));
        }
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + this.status);
        // Reports only from a final status such as DONE, FAILED or DISCARD. Setting UPLOAD
        // afterwards makes repeated calls do nothing, so each task is reported once.
        if (this.status != TaskStatus.UPLOAD.getKey()
                && this.status != TaskStatus.REDO.getKey()
                && this.status != TaskStatus.DOING.getKey()
                && this.status != TaskStatus.TODO.getKey()) {
            ReportBase.getInstance().report2Tdm(this.type, this.result);
            this.status = TaskStatus.UPLOAD.getKey();
        }
    }


}
