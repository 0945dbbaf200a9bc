/*
 * Runs an HTTP range-download probe for one task and records DNS, connect and download timings,
 * server and client addresses, response details and an MD5 of the received bytes as string fields
 * in a result map. The constructor copies the task message into data and seeds result with every
 * report key set to empty. executeTask moves the status forward, limits retries, calls
 * checkParamValid, then getPartRange or postPartRange. Both request methods write timings and
 * response fields straight into result and set errorCode when they fail. reportResult then sends
 * result once, only after the task has reached a final status, and marks it UPLOAD.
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

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpBoceTask extends TNetCommandTask {
    /**
     * The message is copied into a new map, so the defaults that checkParamValid adds to data do
     * not change the caller's map. Every report key is seeded with an empty string, so a task that
     * fails early still reports the full key set. event_id is a new UUID for each task instance.
     */
    public HttpBoceTask(String name0,long taskid0,
                        String type0,
                        HashMap<String, String> msg0){
        name=name0;
        taskID=taskid0;
        type=type0;
        data=new HashMap<String, String>();
        data.putAll(msg0);

        result=new HashMap<String, String>();
        result.put("taskid",String.valueOf(taskid0));//任务id
        result.put("event_id",CosSigUtil.getUUID());//事件 id
        result.put("event_type",name);//事件 类型
        result.put("client_addr","");//客户端出口 IP
        result.put("network_type","");//网络类型
        result.put("server_addr","");//后台服务端地址
        result.put("local_dns","");//本地使用的 DNS
        result.put("domain_url","");//	请求的域名 url
        result.put("file_range","");//下载范围
        result.put("method","");//	下载方式
        result.put("src_md5","");//原始 md5
        result.put("src_filesize","");//原始下载的数据流大小
        result.put("src_filetotal","");//原始返回的 content-length 值
        result.put("src_nwsinfo","");//原始x-nws-log-uuid 值
        result.put("dst_md5","");//测试 md5
        result.put("dst_filesize","");//测试下载的数据流大小
        result.put("dst_location","");//测试返回的跳转目标地址，如 301、302 或 307 时
        result.put("dst_filetotal","");//测试返回的 content-range 值
        result.put("dst_nwsinfo","");//测试返回的 x-nws-log-uuid 值
        result.put("dns_resolve_time","");//	DNS 解析时长
        result.put("connect_time","");//建立连接时长
        result.put("download_time","");//下载耗时
        result.put("dst_httpcode","");//服务端返回
        result.put("event_code","");//事件结果
        result.put("event_total_time","");//事件整体耗时
    }

    //规定header参数格式,检查
    private HashMap<String,String> generateHeaderMap(String header){
        // Only keys whose JSON value is not null are kept. Any JSONException, such as from
        // malformed JSON, ends parsing: it is logged and the entries collected so far are
        // returned, possibly none. The request then goes out without those custom headers.
        HashMap<String,String> map=new HashMap<String, String>();
        try{
            JSONObject headMap=new JSONObject(header);
            Iterator<String> it = headMap.keys();
            while (it.hasNext()) {
                String key = it.next();
                if(!headMap.isNull(key)) {
                    map.put(key, headMap.getString(key));
                }
            }
        }catch (JSONException e){
            LogUtil.e(ConfigConsts.LOG_TAG,"[HttpBoceTask.generateHeaderMap]\n"+e.toString());
        }
        return map;
    }

    /**
     * The buffer holds the inclusive range length, capped at MAX_RANGE_SIZE. For example, start 0
     * and end 1023 give 1024 bytes. The array is returned even on failure, with every unread byte
     * left as zero, and executeTask hashes the whole array.
     */
    private byte[] getPartRange(String url,int partStart,int partEnd,HashMap<String,String> headInfo){
        int alloc=ConfigConsts.MAX_RANGE_SIZE;
        int size=partEnd-partStart+1;
        byte[] partRsp=new byte[size>alloc ? alloc : size];
        InputStream instream=null;
        try {
            URL urlhttp=new URL(url);

            long beginTime=System.currentTimeMillis();
            // The address is resolved only to time the DNS lookup. The returned value is
            // discarded.
            InetAddress.getByName(urlhttp.getHost());
            this.result.put("dns_resolve_time",String.valueOf(System.currentTimeMillis()-beginTime));

            // This timer covers opening the connection, setting headers, the second host lookup
            // below and connect(), and all of it is reported as connect_time.
            beginTime=System.currentTimeMillis();
            HttpURLConnection conn=(HttpURLConnection)urlhttp.openConnection();
            conn.setConnectTimeout(ConfigConsts.MAX_HTTPTIME);
            conn.setReadTimeout(ConfigConsts.MAX_HTTPSTIME);

            //设置请求参数
            for(String key : headInfo.keySet()){
                conn.setRequestProperty(key,headInfo.get(key));
            }

            //设置请求分片范围
            conn.setRequestProperty("Range",String.format("bytes=%d-%d",partStart,partEnd));

            //检查域名所在ip
            InetAddress ip=InetAddress.getByName(conn.getURL().getHost());
            this.result.put("server_addr",ip.getHostAddress());
            // A textual IPv6 address contains ':', so the client address is taken from the
            // matching IPv6 or IPv4 field of the manager.
            if (ip.getHostAddress().contains(":")){
                this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
            }else {
                this.result.put("client_addr",TransceiverManager.getInstance().localIp4);
            }

            //连接耗时
            conn.connect();
            this.result.put("connect_time",String.valueOf(System.currentTimeMillis()-beginTime));

            //下载耗时
            beginTime=System.currentTimeMillis();
            // getContentLength makes the connection send the request and read the response headers
            // if that has not happened yet. It returns -1 when the length is unknown.
            int contentLength=conn.getContentLength();
            this.result.put("dst_filesize",String.valueOf(contentLength));
            // Read after the response, getURL can differ from the requested URL when a redirect
            // was followed.
            this.result.put("dst_location",conn.getURL().toExternalForm());
            this.result.put("dst_httpcode",String.valueOf(conn.getResponseCode()));

            // These two headers are recorded only when present. Otherwise the fields keep the
            // empty values set by executeTask.
            if (conn.getHeaderFields().containsKey("content-range") ){
                this.result.put("dst_filetotal",String.valueOf(conn.getHeaderField("content-range")));
            }

            if (conn.getHeaderFields().containsKey("x-nws-log-uuid")) {
                this.result.put("dst_nwsinfo",String.valueOf(conn.getHeaderField("x-nws-log-uuid")));
            }

            instream=new BufferedInputStream(conn.getInputStream());
            // The body may come in several chunks: read until the buffer is full or the body ends.
            int got=0,len;
            // At most partRsp.length bytes are kept, even if the server sends more. A read result
            // of -1 at end of stream also stops the loop.
            while(got<partRsp.length&&(len=instream.read(partRsp,got,partRsp.length-got))>0){
                got+=len;
            }
            this.result.put("download_time",String.valueOf(System.currentTimeMillis()-beginTime));
            instream.close();
        }catch (Exception e){
            LogUtil.e(ConfigConsts.LOG_TAG,"[HttpBoceTask.getPartRange]ERROR\n"+e.toString());
            // Any exception lands here, including DNS failure, timeouts and the IOException that
            // getInputStream throws for error status codes. executeTask reads the errorCode to
            // fail the task, and whatever fields were already written stay in result.
            this.errorCode=ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        }finally {
            if(instream!=null) {
                try{
                    instream.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return partRsp;
    }

    /**
     * Same buffer rule as getPartRange, but the request is a POST that carries extra as its body.
     * Here download_time also includes writing that body. The content-range and x-nws-log-uuid
     * headers are not captured, and client_addr keeps the IPv4 value that executeTask set.
     */
    private byte[] postPartRange(String url,int partStart,int partEnd,HashMap<String,String> headInfo,String extra){
        int alloc=ConfigConsts.MAX_RANGE_SIZE;
        int size=partEnd-partStart+1;
        byte[] partRsp=new byte[size>alloc ? alloc : size];
        InputStream instream=null;
        try {
            URL urlhttp=new URL(url);

            long beginTime=System.currentTimeMillis();
            InetAddress.getByName(urlhttp.getHost());
            this.result.put("dns_resolve_time",String.valueOf(System.currentTimeMillis()-beginTime));

            beginTime=System.currentTimeMillis();
            HttpURLConnection conn=(HttpURLConnection)urlhttp.openConnection();
            conn.setConnectTimeout(ConfigConsts.MAX_HTTPTIME);
            conn.setReadTimeout(ConfigConsts.MAX_HTTPTIME);

            //设置请求参数
            for(String key : headInfo.keySet()){
                conn.setRequestProperty(key,headInfo.get(key));
            }

            //设置请求分片范围
            conn.setRequestProperty("Range",String.format("bytes=%d-%d",partStart,partEnd));

            //请求方法
            conn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream can be used. The method and these
            // flags must all be set before connect(), because they cannot be changed once the
            // connection is open.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            //连接耗时
            conn.connect();
            this.result.put("connect_time",String.valueOf(System.currentTimeMillis()-beginTime));

            //写入body
            beginTime=System.currentTimeMillis();
            OutputStream out=new DataOutputStream(conn.getOutputStream());
            // getBytes() encodes the body with the platform default charset.
            out.write(extra.getBytes());
            out.flush();
            out.close();

            //下载耗时
            int contentLength=conn.getContentLength();
            this.result.put("dst_filesize",String.valueOf(contentLength));
            this.result.put("dst_location",conn.getURL().toExternalForm());
            this.result.put("dst_httpcode",String.valueOf(conn.getResponseCode()));

            instream=new BufferedInputStream(conn.getInputStream());
            int got=0,len;
            while(got<partRsp.length&&(len=instream.read(partRsp,got,partRsp.length-got))>0){
                got+=len;
            }
            instream.close();
            this.result.put("download_time",String.valueOf(System.currentTimeMillis()-beginTime));

            //检查域名所在ip
            InetAddress ip=InetAddress.getByName(conn.getURL().getHost());
            // The server address here is resolved only after the download has finished.
            this.result.put("server_addr",ip.getHostAddress());
        }catch (Exception e){
            LogUtil.e(ConfigConsts.LOG_TAG,"[HttpBoceTask.postPartRange]ERROR\n"+e.toString());
            this.errorCode=ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        }finally {
            if(instream!=null) {
                try {
                    instream.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return partRsp;
    }

    @Override
    public boolean checkParamValid() {

        if (data==null){return false;}

        if (!data.containsKey("type")){return false;}

        //检查必要参数
        if (	!(data.containsKey("method")&&data.get("method")!=null&&data.get("method").length()>=2)
                || !(data.containsKey("md5")&&data.get("md5")!=null&&data.get("md5").length()==32)
                || !(data.containsKey("url")&&data.get("url")!=null&&data.get("url").length()>=1)){
            return false;
        }

        //限制url协议
        if (!(data.get("url").toLowerCase().startsWith("http://")
                || data.get("url").toLowerCase().startsWith("https://"))){
            return false;
        }

        //限制测速范围
        int rangeStart;
        //检查分片开始
        try{
            // A missing key passes null to Integer.valueOf, which throws NumberFormatException. It
            // is caught below and returns false. Each bound must lie in 0..MAX_RANGE_SIZE, but
            // start is not compared with end here; executeTask does that.
            rangeStart=Integer.valueOf(data.get("rangeStart"));
            if (rangeStart>ConfigConsts.MAX_RANGE_SIZE || rangeStart<0){
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        int rangeEnd;
        //检查分片结束
        try{
            rangeEnd=Integer.valueOf(data.get("rangeEnd"));
            if (rangeEnd> ConfigConsts.MAX_RANGE_SIZE || rangeEnd<0){
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        // headInfo must be present, but its content is not checked here. Bad JSON only leads to a
        // request with no custom headers.
        if (!data.containsKey("headInfo")) {
            return false;
        }

        if (!data.containsKey("extraInfo")){
            data.put("extraInfo","");
        }

        if (!data.containsKey("srcFileTotal")){
            data.put("srcFileTotal","");
        }

        if (!data.containsKey("srcNwsInfo")){
            data.put("srcNwsInfo","");
        }

        return true;
    }

    @Override
    public void executeTask() {
        // Start time for event_total_time, written in the finally block.
        long beginTime=System.currentTimeMillis();
        //主逻辑
        if (this.status==TaskStatus.TODO.getKey()) {
            this.status=TaskStatus.DOING.getKey();
        }else if(this.status==TaskStatus.DOING.getKey()) {
            this.status=TaskStatus.REDO.getKey();
        }else if(this.status==TaskStatus.REDO.getKey()){

        } else {
            LogUtil.e(this.TAG,String.format("[HttpBoceTask.executeTask] Taskid=%d " +
                    "current status %d can not execute here,so this task is discarded!",this.taskID,this.status));
            this.status=TaskStatus.FAILED.getKey();
            this.errorCode=ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(this.TAG,String.format("[HttpBoceTask.executeTask] Taskid=%d Begin,Current status is %d "
                ,this.taskID,this.status));
        LogUtil.i(this.TAG,String.format("[HttpBoceTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s"
                ,this.taskID,this.taskID,this.name,this.type,this.data.toString()));
        try {
            //限制最大执行次数
            this.executeCount++;
            if (this.executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(this.TAG,String.format("[HttpBoceTask.executeTask] Taskid=%d " +
                        "Discard: it has run %d times",this.taskID,this.executeCount));
                this.status=TaskStatus.DISCARD.getKey();
                this.errorCode=ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }

            //参数检查
            if (!checkParamValid()) {
                LogUtil.e(this.TAG,String.format("[HttpBoceTask.executeTask] Taskid=%d Failed:" +
                        " checkParamValid false",this.taskID));
                this.status=TaskStatus.FAILED.getKey();
                this.errorCode=ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            // These parses cannot fail, because checkParamValid has just parsed the same values.
            int rangeStart=Integer.valueOf(this.data.get("rangeStart"));
            int rangeEnd=Integer.valueOf(this.data.get("rangeEnd"));

            String testUrl=this.data.get("url");
            String method=this.data.get("method");

            //事件 类型 赋值类型
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            // Measurement fields are cleared on every run, so a rerun does not report a previous
            // run's values. client_addr defaults to IPv4, and getPartRange may switch it to IPv6.
            this.result.put("server_addr","");
            this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
            this.result.put("domain_url",testUrl);
            this.result.put("file_range",String.format("%d-%d",rangeStart,rangeEnd));
            this.result.put("method",method);
            this.result.put("src_md5",this.data.get("md5"));
            // The inclusive length of the range, for example 0-1023 gives 1024.
            this.result.put("src_filesize",String.valueOf(rangeEnd-rangeStart+1));
            this.result.put("src_filetotal",this.data.get("srcFileTotal"));
            this.result.put("src_nwsinfo",this.data.get("srcNwsInfo"));
            this.result.put("dst_md5","");
            this.result.put("dst_filesize","");
            this.result.put("dst_location","");
            this.result.put("dst_filetotal","");
            this.result.put("dst_nwsinfo","");
            this.result.put("dns_resolve_time","");
            this.result.put("connect_time","");
            this.result.put("download_time","");
            this.result.put("client_addr",TransceiverManager.getInstance().localIp4);

            // This rejects an end before the start, such as start 100 and end 99, which gives size
            // -1. It also rejects a range longer than MAX_RANGE_SIZE bytes. So any range that
            // passes fits the request buffer without truncation.
            int size=rangeEnd-rangeStart;
            if (size<0 || size>ConfigConsts.MAX_RANGE_SIZE-1){
                LogUtil.e(this.TAG,String.format("[HttpBoceTask.executeTask] Taskid=%d " +
                        "Failed: response range error",this.taskID));
                this.status=TaskStatus.FAILED.getKey();
                this.errorCode=ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            byte[] trunk={};
            HashMap<String,String> headInfo=generateHeaderMap(this.data.get("headInfo"));

            //检查mehod
            if (method.compareToIgnoreCase("get")==0){
                //保证 get 请求读取字节和 range大小一致
                trunk=getPartRange(testUrl,rangeStart,rangeEnd,headInfo);
                // The response code is compared as text with "206" (Partial Content). Any other
                // value gives "-1" in place of a hash, including the empty string left when no
                // response arrived. So a server that ignores Range and answers 200 never gets an
                // MD5.
                if (this.result.get("dst_httpcode").compareToIgnoreCase(String.valueOf(HttpURLConnection.HTTP_PARTIAL))!=0){
                    this.result.put("dst_md5","-1");
                }else {this.result.put("dst_md5", CosSigUtil.md5(trunk));}
            }else if (method.compareToIgnoreCase("post")==0){
                trunk=postPartRange(testUrl,rangeStart,rangeEnd,headInfo,this.data.get("extraInfo"));
                if (this.result.get("dst_httpcode").compareToIgnoreCase(String.valueOf(HttpURLConnection.HTTP_PARTIAL))!=0){
                    this.result.put("dst_md5","-1");
                }else {this.result.put("dst_md5",CosSigUtil.md5(trunk));}
            }else {
                LogUtil.e(this.TAG,String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: unsupport method",this.taskID));
                this.status=TaskStatus.FAILED.getKey();
                this.errorCode=ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            this.result.put("network_type",TransceiverManager.getInstance().netaccesstype);

            // A failed request leaves its error code: the task fails with it.
            if (this.errorCode!=ErrorCode.SUCCESS.getKey()){
                this.status=TaskStatus.FAILED.getKey();
                return;
            }
            this.status=TaskStatus.DONE.getKey();
            this.errorCode=ErrorCode.SUCCESS.getKey();
            return;
        }catch (Exception e){
            this.status=TaskStatus.FAILED.getKey();
            this.errorCode=ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(this.TAG,String.format("[HttpBoceTask.executeTask] Taskid=%d Fail:\n%s"
                    ,this.taskID,e.toString()));
            return;
        }finally {
            // Runs for every return inside the try, including validation failures, so event_code
            // always holds the final errorCode for those paths.
            LogUtil.i(this.TAG,String.format("[HttpBoceTask.executeTask] Taskid=%d End! ",this.taskID));
            this.result.put("event_code",String.valueOf(this.errorCode));
            long endTime=System.currentTimeMillis();
            this.result.put("event_total_time",String.valueOf(endTime-beginTime));
        }
    }

    @Override
    public void reportResult() {
        LogUtil.i(this.TAG,"report status="+this.status);
        // Pending statuses, and results already uploaded, are skipped. Only finished tasks such as
        // DONE, FAILED or DISCARD are sent.
        if (this.status==TaskStatus.UPLOAD.getKey()
                ||this.status==TaskStatus.REDO.getKey()
                ||this.status==TaskStatus.DOING.getKey()
                ||this.status==TaskStatus.TODO.getKey()){
            return ;
        }

        //上报到tdm平台
        ReportBase.getInstance().report2Tdm(this.type,this.result);

        // Marking UPLOAD makes a later call return early, so each result is reported once.
        this.status=TaskStatus.UPLOAD.getKey();
    }
}
