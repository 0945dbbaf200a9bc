/*
 * Traces the route to a host hop by hop by running the system ping or ping6 command with rising
 * TTL values and parsing its text output. The constructor copies the request parameters into data
 * and fills every result key with an empty string. executeTask then normalizes parameters through
 * checkParamValid, resolves the host and picks one IPv4 and one IPv6 address. It calls doTraceCmd,
 * which runs pingCmd, parseIpFromPing and parseDelayFromPing for each hop. Under "all" with both
 * families, the IPv4 trace runs here and a copy of the task restricted to "v6" is queued on the
 * shared task list, while reportResult sends the result map once the task has left the pending
 * states.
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

public class TracertTask extends TNetCommandTask {
    /**
     * These lower-case substrings are matched against ping output after parseIpFromPing lowercases
     * it, so they must stay lower case to match.
     */
    final String MATCH_TTL_EXCEEDED_4 = "time to live exceeded";
    final String MATCH_TTL_EXCEEDED_6 = "time exceeded: hop limit";
    final String MATCH_TTL_IP = "icmp_seq=1 ttl=";
    final String MATCH_TARGET_PKG_LOSS = "packet loss";
    final String MATCH_TARGET_PKG_TRANS = "packets transmitted";
    final String MATCH_TARGET_PKG_RTT = "min/avg/max";
    /**
     * Set once this instance has queued its IPv6 companion task, so a repeated executeTask on the
     * same instance (the REDO path) does not queue a second one.
     */
    private boolean hasDevided = false;

    /**
     * Every result key is filled with "" up front, so a report carries the full field set even
     * when executeTask returns early or fails; taskid and a fresh event_id are fixed here.
     */
    public TracertTask(String name, long taskID,String type,HashMap<String,String> msg ) {
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.data = new HashMap<String, String>();

        // The entries are copied into a new map, so the defaults that checkParamValid writes back
        // change only this task's data and not the caller's map.
        this.data.putAll(msg);

        this.result = new HashMap<String, String>();
        this.result.put("taskid",String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("client_type", "");
        this.result.put("client_iptype","");
        this.result.put("client_addr", "");
        this.result.put("server_addr", "");
        this.result.put("local_dns", "");
        this.result.put("domain", "");

        this.result.put("network_type", "");
        this.result.put("size", "");
        this.result.put("count", "");
        this.result.put("maxHops", "");
        this.result.put("method", "");
        this.result.put("trace_info", "");
        this.result.put("dns_resolve_time", "");

        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }


    /**
     * 对目标ip逐跳进行trace
     */
    private String doTraceCmd(String ip,String count,String size,int method,int maxHops)
    {
        // Collects one "ttl ip delay;" entry per hop, for example "1 R 1.2 1.1;2 *** *;" when the
        // second hop does not answer under a non-default method.
        StringBuilder traceInfo = new StringBuilder();

        // ttl runs from 1 to maxHops. For example, maxHops=30 sends at most 30 probes.
        for (int ttl = 1; ttl <= maxHops; ttl++)
        {
            // 获取到ttl超限时,返回的路由ip;默认方式下找不到路由ip则结束
            String cmdTtl = String.format("ping -c 1 -W 1 -t %d %s", ttl, ip);
            // A colon in the target marks an IPv6 literal, so ping6 is used with the same -t
            // value.
            if(ip.contains(":")) cmdTtl = String.format("ping6 -c 1 -W 1 -t %d %s", ttl, ip);

            // pingCmd returns stderr followed by stdout. parseIpFromPing extracts the router that
            // reported the TTL expiry or, once the probe arrives, the replying target.
            String res = pingCmd(cmdTtl);
            String curIp = parseIpFromPing(res);

            String delay;
            if (curIp == null || curIp.length() == 0 ) {
                delay = "*";
                curIp = "***";
                // With the default method the first silent hop ends the trace; any other method
                // records "*" and "***" and moves on to the next TTL.
                if(method == ConfigConsts.DEFAULT_TRACERT_METHOD) break;
            }else {
                // 对于找到的路由,执行ping来获取路由到该ip的延时
                String cmdPingIp = String.format("ping -c %s -W 1 -s %s %s", count , size ,curIp);
                if(ip.contains(":")) cmdPingIp = String.format("ping6 -c %s -W 1 -s %s %s", count , size ,curIp);

                // The delay is a space-separated list of per-reply times, so count=3 yields up to
                // three values for the hop.
                delay = parseDelayFromPing(pingCmd(cmdPingIp));
            }

            traceInfo.append(String.format("%d %s %s;", ttl,curIp,delay));

            // The trace ends when the answering hop is the target. The comparison ignores case
            // because parseIpFromPing returns lower-cased text.
            if (curIp.compareToIgnoreCase(ip) == 0) {
                break;
            }
        }
        return traceInfo.toString();
    }

    /**
     * 从ping操作的结果中解析出延时
     */
    private String parseDelayFromPing(String ret)
    {
        String res = "";
        // Null or empty output gives "", which doTraceCmd records as the hop delay.
        if(ret == null || ret.length() <= 0){
            return res;
        }
        ret = ret.toLowerCase();

        try {
            String[] rows = ret.split("\\n");

            for(int i = 0 ; i < rows.length ; i++)
            {
                String row = rows[i];
                // Only reply rows carry all three markers, so summary and error lines are skipped.
                if ( row.contains("icmp_seq=") && row.contains("ttl=") && row.contains("time="))
                {
                    // For a row "64 bytes from r: icmp_seq=1 ttl=64 time=1.23 ms", the text after
                    // "time=" is "1.23 ms" and the first word, "1.23", is appended with a leading
                    // space that trim removes at the end.
                    String[] elems = row.split("time=");
                    String rtt = elems[1].split(" ")[0];
                    res = String.format("%s %s", res,rtt);
                }
            }
        }catch (Exception e){
            // An exception stops parsing, but the times gathered so far are still returned.
            e.printStackTrace();
        }
        return res.trim();
    }

    /**
     * 从ping操作的结果中解析出ping的IP
     */
    private String parseIpFromPing(String ret)
    {
        // The result stays "" when no pattern matches, which doTraceCmd treats as an unanswered
        // hop.
        String nextip = "";
        if(ret == null || ret.length() <= 0){
            return nextip;
        }

        ret  = ret.toLowerCase();

        try {
            String lines[];
            if (ret.contains(this.MATCH_TTL_EXCEEDED_4)) {
                // IPv4 expiry: the text before the first "time to live exceeded" ends with the
                // reporting line, such as "from r icmp_seq=1 ". Any colon and what follows it is
                // cut, and the second word, "r", is taken.
                lines = ret.split(this.MATCH_TTL_EXCEEDED_4)[0].split("\n");
                if (lines.length > 0)
                    nextip = lines[lines.length - 1].split(":")[0].split(" ")[1];
            } else if (ret.contains(this.MATCH_TTL_EXCEEDED_6)) {
                // IPv6 addresses contain colons, so here no colon cut is made; the second word of
                // the trimmed last line is taken.
                lines = ret.split(this.MATCH_TTL_EXCEEDED_6)[0].split("\n");
                if (lines.length > 0)
                    nextip = lines[lines.length - 1].trim().split(" ")[1];
            } else if (ret.contains("time=") && ret.contains(MATCH_TTL_IP)) {
                // A reply from the target itself: the text before "icmp_seq=1 ttl=" ends with "64
                // bytes from r: ", whose last word loses its trailing colon to give "r".
                lines = ret.split(MATCH_TTL_IP)[0].split("\n");
                if (lines.length > 0) {
                    String[] f = lines[lines.length - 1].trim().split(" ");
                    nextip = f[f.length - 1];
                    if (nextip.endsWith(":"))
                    {
                        nextip = nextip.substring(0, nextip.length() - 1);
                    }

                }
            }
        }catch (Exception e){
            // On a parse failure nextip keeps whatever value it already held, usually "".
            e.printStackTrace();
        }
        return nextip;
    }

    /**
     * 执行shell命令，返回值为命令的控制台输出结果
     */
    private String pingCmd(String cmd)
    {
        StringBuilder result = new StringBuilder();
        Process ip_process = null;
        InputStreamReader ins = null;
        LineNumberReader line = null;
        try
        {
            // Runtime.exec with a single string splits it on whitespace and starts the program
            // directly, without a shell.
            ip_process = Runtime.getRuntime().exec(cmd);
            // Error output is read to its end before standard output is read, so the returned text
            // lists stderr lines first.
            ins = new InputStreamReader(ip_process.getErrorStream());
            line = new LineNumberReader(ins);
            String str = "";
            while (true) {
                str = line.readLine();
                if (str == null) {
                    break;
                }
                result.append(str);
                result.append("\n");
            }
            ins = new InputStreamReader(ip_process.getInputStream());
            line = new LineNumberReader(ins);
            while (true) {
                str = line.readLine();
                if (str == null) {
                    break;
                }
                result.append(str);
                result.append("\n");
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Cleanup errors are only printed; the output collected so far is still returned.
            try{
                if (ins != null) {
                    ins.close();
                    ins = null;
                }
                if (ip_process != null) {
                    ip_process.destroy();
                    ip_process = null;
                }
                if (line != null) {
                    line.close();
                    line = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return String.valueOf(result);
    }

    @Override
    public boolean checkParamValid(){
        // Returns false only when data is null or lacks "type" or a non-empty "host". Out-of-range
        // or unparsable numbers are replaced with defaults instead of being rejected.
        if(data ==null) return false;
        if(!data.containsKey("type"))
            return false;

        if(!data.containsKey("host"))
            return false;
        else {
            if(data.get("host") == null || data.get("host").length() < 1)
                return false;
        }

        try {
            // A missing key gives Integer.valueOf(null), which throws and so also falls back to
            // the default; maxHops "40" or "abc" both become DEFAULT_TRACERT_MAX_HOP.
            int maxHops = Integer.valueOf(data.get("maxHops"));
            if(maxHops > 32 || maxHops < 1) data.put("maxHops",String.valueOf(ConfigConsts.DEFAULT_TRACERT_MAX_HOP));
        }catch (Exception e){
            data.put("maxHops",String.valueOf(ConfigConsts.DEFAULT_TRACERT_MAX_HOP));
        }

        try {
            int method = Integer.valueOf(data.get("method"));
            if(method > 9 || method < 1) data.put("method",String.valueOf(ConfigConsts.DEFAULT_TRACERT_METHOD));
        }catch (Exception e){
            data.put("method",String.valueOf(ConfigConsts.DEFAULT_TRACERT_METHOD));
        }

        try {
            int count = Integer.valueOf(data.get("count"));
            if(count > 10 || count < 1) data.put("count",String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
        }catch (Exception e){
            data.put("count",String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
        }

        try {
            int size = Integer.valueOf(data.get("size"));
            if(size > 64 || size < 1) data.put("size",String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
        }catch (Exception e){
            data.put("size",String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
        }

        // Values other than all, v4 and v6 are kept as they are; executeTask then matches no
        // branch and traces nothing.
        if(!data.containsKey("v4v6") || data.get("v4v6") == null) data.put("v4v6","all");

        return true;
    }

    @Override
    public void executeTask(){
        // Taken before the status check so that event_total_time covers the whole call.
        long timeStart = System.currentTimeMillis();
        // 初始化执行状态
        if(status == TaskStatus.TODO.getKey()){
            status = TaskStatus.DOING.getKey();
        }else if(status == TaskStatus.DOING.getKey()){
            status = TaskStatus.REDO.getKey();
        }else if(status == TaskStatus.REDO.getKey()){
            // ok
        }else {
            LogUtil.e(TAG, String.format("[TracertTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!",taskID,status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }

        LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d Begin,Current status is %d ",taskID,status));
        LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s",taskID,taskID,name,type,data.toString()));

        // 业务逻辑：执行traceroute
        String traceInfo = "";

        try{
            // The counter includes this attempt. Once it passes MAX_EXECUTE_COUNT the task is
            // discarded, and the finally block still records the error code and elapsed time.
            executeCount++;
            if(executeCount > ConfigConsts.MAX_EXECUTE_COUNT){
                LogUtil.e(TAG, String.format("[TracertTask.executeTask] Taskid=%d Discard: it has run %d times",taskID,executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return ;
            }

            if(!checkParamValid()){
                LogUtil.e(TAG, String.format("[TracertTask.executeTask] Taskid=%d Fail: checkParamValid false",taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return ;
            }

            // 获取参数
            int method = Integer.valueOf(data.get("method"));
            int maxHops = Integer.valueOf(data.get("maxHops"));

            result.put("size", data.get("size"));
            result.put("count", data.get("count"));
            result.put("method",data.get("method"));
            result.put("maxHops",data.get("maxHops"));


            String host = data.get("host");
            result.put("domain",host);

            result.put("network_type",TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);

            long timeS = System.currentTimeMillis();
            ArrayList<String> ipList = NetUtil.getIPByLocalDns(host);
            long timeE = System.currentTimeMillis();
            // Measures only the local DNS lookup, in milliseconds.
            result.put("dns_resolve_time", String.valueOf(timeE - timeS));

            String ipv4 = null;
            String ipv6 = null;
            // Keeps the first address of each family in resolver order. getByName on an address
            // literal only parses it, with no lookup.
            for(int i=0;i<ipList.size();i++){
                if(InetAddress.getByName(ipList.get(i)) instanceof Inet6Address){
                    if(ipv6 == null) ipv6 = ipList.get(i);
                }else if(InetAddress.getByName(ipList.get(i)) instanceof Inet4Address){
                    if(ipv4 == null) ipv4 = ipList.get(i);
                }
            }

            LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s",taskID,ipv4,ipv6,data.get("v4v6")));

            // compareToIgnoreCase means "ALL", "V6" and "V4" are accepted as well.
            if(data.get("v4v6").compareToIgnoreCase("all") == 0){
                if(ipv4 != null){
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    traceInfo = doTraceCmd(ipv4,data.get("count"),data.get("size"),method,maxHops);
                }
                // With both families present, this instance traces IPv4 and queues a copy with
                // v4v6="v6" that has the same name and taskID. With IPv6 alone, the trace runs
                // here.
                if(ipv6 != null && !hasDevided){
                    if(ipv4 != null){
                        HashMap<String ,String> param = new HashMap<String , String>();
                        param.putAll(data);
                        param.put("v4v6","v6");
                        //新增一个tracert任务
                        TransceiverManager.getInstance().taskList.add(new TracertTask(name,taskID,"tracert",param));
                        LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s",taskID,host,ipv4,ipv6,data.get("v4v6")));
                        hasDevided = true;
                    }else{
                        result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype","6");
                        traceInfo = doTraceCmd(ipv6,data.get("count"),data.get("size"),method,maxHops);
                    }
                }
            }else if(data.get("v4v6").compareToIgnoreCase("v6") == 0){
                if(ipv6 != null){
                    result.put("client_addr", TransceiverManager.getInstance().localIp6);
                    result.put("server_addr", ipv6);
                    result.put("local_dns", TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype","6");
                    traceInfo = doTraceCmd(ipv6,data.get("count"),data.get("size"),method,maxHops);
                }
            }else if(data.get("v4v6").compareToIgnoreCase("v4") == 0){
                if(ipv4 != null){
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    traceInfo = doTraceCmd(ipv4,data.get("count"),data.get("size"),method,maxHops);
                }
            }
            // If the requested family has no address, trace_info is "" and the task is still
            // marked DONE.
            result.put("trace_info", traceInfo);
            status = TaskStatus.DONE.getKey();
        } catch(Exception e){
            // Any exception from resolution or the trace marks the task failed with an
            // unknown-failure code.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("[TracertTask.executeTask] Taskid=%d Fail:\n%s",taskID,e.toString()));
        }finally {
            LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d End! ",taskID));
            // Runs on every return inside the try, including the discard and invalid-parameter
            // exits, so event_code holds whatever errorCode was set.
            result.put("event_code",String.valueOf(errorCode));
            long timeEnd = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf((timeEnd-timeStart)));
        }
    }

    //向上报服务器的接口上报结果
    @Override
    public void reportResult() {
        LogUtil.i(TAG ,"report status="+status);
        if(status ==  TaskStatus.UPLOAD.getKey() || status ==  TaskStatus.REDO.getKey() || status ==  TaskStatus.DOING.getKey() || status ==  TaskStatus.TODO.getKey()) return ;
        //上报trace内容

        ReportBase.getInstance().report2Tdm(type,result);
        status = TaskStatus.UPLOAD.getKey();
    }
}
