/*
 * Runs one network probe ("boce") task: it resolves a host through local DNS, picks the first IPv4
 * and first IPv6 address, sends a number of UDP or TCP packets to one of them through NetUtil and
 * summarizes the timings into a string result map. The constructor copies the parameters and fills
 * every result key with an empty string. executeTask advances the status, validates and normalizes
 * the parameters with checkParamValid, probes and fills the result. reportResult then sends the
 * map to ReportBase once the status is final. In "all" mode with both address families, the task
 * probes IPv4 itself and queues a copy restricted to "v6" on the manager's task list.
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

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class BoceTask extends TNetCommandTask {

    /**
     * Set once the IPv6-only follow-up task has been queued, so a rerun of this same object under
     * REDO does not queue a second copy.
     */
    private boolean hasDevided = false;



    /**
     * Copies msg into a fresh map, so the defaults that checkParamValid writes go into data and
     * not into the caller's map. Every result key starts as an empty string, so a report still
     * carries all fields when the probe never runs or fails partway.
     */
    public BoceTask(String name, long id, String type, HashMap<String, String> msg){
        this.name=name;
        taskID=id;
        this.type =type;
        data=new HashMap<>();
        data.putAll(msg);

        result=new HashMap<>();
        result.put("taskid", String.valueOf(id));
        result.put("event_id",CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_type", "");
        result.put("client_iptype","");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain", "");
        result.put("protocol", "");
        result.put("port", "");
        result.put("network_type","");
        result.put("send_pkg", "");
        result.put("rece_pkg", "");
        result.put("send_pkg_total_time", "");
        result.put("rece_pkg_total_time", "");
        result.put("send_pkg_avg_time","");
        result.put("rece_pkg_avg_time","");
        result.put("dns_resolve_time","");
        result.put("connect_time","");

        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public boolean checkParamValid() {
        boolean res=true;
        if(data==null) return false;
        if(!data.containsKey("type")) return false;
        // The length check admits "UDP" and "TCP" in any case; any other three-letter method
        // passes here but matches neither send branch, so no packets are sent.
        if(!data.containsKey("method")||data.get("method")==null||data.get("method").length()!=3) return false;
        if(!data.containsKey("host")||data.get("host")==null|| data.get("host").length()<1) return false;
        try{
            // A missing port gives Integer.valueOf(null), which throws NumberFormatException and
            // lands in the catch, so the task is rejected.
            int port=Integer.valueOf(data.get("port"));
            if(port>65535||port<1) return false;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        try{
            int pingCount=Integer.valueOf(data.get("count"));
            if(pingCount>10||pingCount<1) data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
        }catch(Exception e){
            data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
        }

        if(!data.containsKey("content")||data.get("content")==null|| data.get("content").length()>128||data.get("content").length()<1) data.put("content","boce");
        if(!data.containsKey("v4v6")|| data.get("v4v6")==null) data.put("v4v6", "all");

        return res;
    }


    @Override
    public void executeTask() {
        long startTime = System.currentTimeMillis();
        if(status==TaskStatus.TODO.getKey()){
            status=TaskStatus.DOING.getKey();
        }else if(status==TaskStatus.DOING.getKey()) {
            status=TaskStatus.REDO.getKey();
        }else if(status==TaskStatus.REDO.getKey()) {
            //status不修改
        }else{
            LogUtil.e(TAG, String.format("[BoceTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!",taskID,status));
            status=TaskStatus.FAILED.getKey();
            errorCode=ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return ;
        }
        LogUtil.i(TAG, String.format("[BoceTask.executeTask] Taskid=%d Begin,Current status is %d ",taskID,status));
        LogUtil.i(TAG, String.format("[BoceTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s",taskID,taskID,name,type,data.toString()));

        try {
            // The counter is raised before the check, so with MAX_EXECUTE_COUNT of 3 the fourth
            // call is the one discarded.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[BoceTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }

            //进行参数合法校验
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("[BoceTask.executeTask] Taskid=%d Failed: checkParamValid false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            result.put("domain", data.get("host"));
            result.put("protocol", data.get("method"));
            result.put("port", data.get("port"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);
            ArrayList<String> ips=NetUtil.getIPByLocalDns(data.get("host"));
            // Measured from startTime, so this figure also includes the logging and validation
            // done before the lookup, not just the DNS query.
            result.put("dns_resolve_time",String.valueOf(System.currentTimeMillis()-startTime));

            String ipv4 = null,ipv6= null;
            // Only the first address of each family, in the order the resolver returned them, is
            // kept. Any failure to parse an entry throws and ends the task as FAILED.
            for(int i=0;i<ips.size();i++){
                if(InetAddress.getByName(ips.get(i)) instanceof Inet6Address){
                    if(ipv6==null) ipv6=ips.get(i);
                }else if(InetAddress.getByName(ips.get(i)) instanceof Inet4Address){
                    if(ipv4==null) ipv4=ips.get(i);
                }
            }
            ArrayList<String> ret=new ArrayList<>() ;
            // v4v6 is compared case-insensitively. A value other than all, v6 or v4 probes
            // nothing, and the task still ends DONE with empty address fields.
            if(data.get("v4v6").compareToIgnoreCase("all")==0){
                if(ipv4!=null){
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    if(data.get("method").compareToIgnoreCase("UDP")==0) {
                        ret=NetUtil.sendUDPClient(ipv4, data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                    }else if(data.get("method").compareToIgnoreCase("TCP")==0) {
                        ret=NetUtil.sendTCPClient(ipv4, data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                    }
                }
                // With IPv6 only, this task probes IPv6 itself. With both families, it queues a
                // v6-only copy and the IPv4 probe above stands as this task's result.
                if(ipv6!=null&&hasDevided==false){
                    if(ipv4==null){//如果存在ipv4,会自动新建一个只有ipv6的task
                        result.put("client_addr",  TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns",  TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype","6");
                        if(data.get("method").compareToIgnoreCase("UDP")==0) {
                            ret=NetUtil.sendUDPClient(ipv6, data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                        }else if(data.get("method").compareToIgnoreCase("TCP")==0) {
                            ret=NetUtil.sendTCPClient(ipv6, data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                        }
                    }else{
                        //创建一个只有v6的boce任务
                        HashMap<String, String> v6data = new HashMap<>();
                        v6data.putAll(data);
                        v6data.put("v4v6", "v6");
                        // The copy reuses this name and taskID but always has type "boce". Its
                        // constructor gives it a new event_id and empty result fields, and v4v6
                        // "v6" sends it down the IPv6-only branch.
                        TransceiverManager.getInstance().taskList.add(new BoceTask(name, taskID, "boce", v6data));
                        LogUtil.i(TAG, String.format("[BoceTask.executeTask] Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s", taskID,data.get("host"), ipv4, ipv6, data.get("v4v6")));
                        hasDevided = true;
                    }
                }
            }else if(data.get("v4v6").compareToIgnoreCase("v6")==0){
                if(ipv6!=null){
                    result.put("client_addr",  TransceiverManager.getInstance().localIp6);
                    result.put("server_addr", ipv6);
                    result.put("local_dns",  TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype","6");
                    if(data.get("method").compareToIgnoreCase("UDP")==0) {
                        ret=NetUtil.sendUDPClient(ipv6, data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                    }else if(data.get("method").compareToIgnoreCase("TCP")==0) {
                        ret=NetUtil.sendTCPClient(ipv6, data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                    }

                }
            }else if(data.get("v4v6").compareToIgnoreCase("v4")==0){
                if(ipv4!=null){
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    if(data.get("method").compareToIgnoreCase("UDP")==0) {
                        ret=NetUtil.sendUDPClient(ipv4, data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                    }else if(data.get("method").compareToIgnoreCase("TCP")==0) {
                        ret=NetUtil.sendTCPClient(ipv4, data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                    }
                }
            }
            // An empty ret, when no address or method matched, leaves all timing fields empty.
            if(ret.size()>=1){//第一项为connect_time，其余每项为 "send;recv"
                result.put("connect_time",String.valueOf(ret.get(0)));
                if(ret.size()>1){
                    int send_pkg_cnt=0;
                    int rece_pkg_cnt=0;
                    float send_pkg_total_time=0;
                    float rece_pkg_total_time=0;
                    // Packets with a receive time of "0" count toward send_pkg and the send total
                    // but add nothing to the receive total. For example, ret =
                    // ["12","3;20","4;0","5;30"] gives send_pkg 3, rece_pkg 2, send total 12, rece
                    // total 50, send avg 12/3 = 4 and rece avg 25.
                    for(int i=1;i<ret.size();i++){
                        // An entry without a ";" makes index 1 throw, which the outer catch turns
                        // into FAILED with ERROR_TASK_FAIL_UNKNOWN.
                        String send_time=ret.get(i).split(";")[0];
                        String rece_time=ret.get(i).split(";")[1];
                        send_pkg_cnt++;
                        send_pkg_total_time=send_pkg_total_time+Float.valueOf(send_time);
                        if(rece_time.compareToIgnoreCase("0")!=0){//rece_time为0表示未收到回包
                            rece_pkg_total_time=rece_pkg_total_time+Float.valueOf(rece_time);
                            rece_pkg_cnt++;
                        }
                    }
                    result.put("send_pkg", String.valueOf(send_pkg_cnt)); //发送包总数
                    result.put("rece_pkg", String.valueOf(rece_pkg_cnt)); //接受到包总数
                    result.put("send_pkg_total_time", String.valueOf(send_pkg_total_time));
                    result.put("rece_pkg_total_time", String.valueOf(rece_pkg_total_time));
                    // send_pkg_cnt counts every entry after the first, so it is at least 1 here.
                    // rece_pkg_cnt can be 0 when no reply came back, and the guard then reports
                    // "0" instead of dividing by zero.
                    result.put("send_pkg_avg_time",send_pkg_cnt>0?String.valueOf(send_pkg_total_time/send_pkg_cnt):"0");
                    result.put("rece_pkg_avg_time",rece_pkg_cnt>0?String.valueOf(rece_pkg_total_time/rece_pkg_cnt):"0");
                }
            }
            // DONE and SUCCESS are set even if no address of the requested family resolved, so the
            // caller must check server_addr to tell a skipped probe from a run one.
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();

        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("[BoceTask.executeTask] Taskid=%d Fail:\n%s", taskID,e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("[BoceTask.executeTask] Taskid=%d End! ", taskID));
            result.put("event_code",String.valueOf(errorCode));
            long stopTime = System.currentTimeMillis();
            result.put("event_total_time",String.valueOf(stopTime-startTime));
        }
    }

    @Override
    public void reportResult(){
        LogUtil.i(TAG,"report status="+status);
        if (status!= TaskStatus.UPLOAD.getKey() && status!=TaskStatus.REDO.getKey()&& status!=TaskStatus.DOING.getKey()&& status!=TaskStatus.TODO.getKey()) {
            ReportBase.getInstance().report2Tdm(type,result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }

}
