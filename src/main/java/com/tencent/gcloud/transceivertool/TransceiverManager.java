/*
 * Singleton that holds shared identity and network fields, a list of command tasks, and one
 * background worker thread that runs those tasks one at a time. init must run first: it stores the
 * context, seeds the list with an AutoInitTask, and builds the https config URLs into the
 * ConfigConsts statics. start then launches the worker, which calls rebuildTaskList and runs the
 * pending tasks until none are left or stop clears runningFlag. Verbose logging is on when a debug
 * file exists in the external files directory; openSDKLogMode and closeSDKLogMode create or delete
 * that file.
 */
package com.tencent.gcloud.transceivertool;

import android.content.Context;
import android.util.Log;

import com.tencent.gcloud.transceivertool.command.AutoTask.AutoInitTask;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.FileUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;
import com.tencent.gcloud.transceivertool.util.NetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 任务调度的上层管理类，单例
 */
public class TransceiverManager {

    //通用数据
    public String openid = "";          //玩家openid
    public String version = ConfigConsts.VERSION;    //版本号
    public String appid = "";           //appid

    //新增通用数据
    public String netprottype = "";     //网络协议
    public String netaccesstype = "";   //网络接入方式

    //Input数据，即外部初始数据
    public String localDns4 = null;     //v4 localdns
    public String localDns6 = "";       //v6 localdns
    public String localIp4 = "";
    public String localIp6 = "";
    public String randomUrl = null;

    /**
     * Non-null means init has succeeded; it is set only there, and the methods that return error
     * codes test it before use.
     */
    private Context _context = null;
    private String TAG     = ConfigConsts.LOG_TAG;
    /**
     * Finished tasks stay in this list, so its size keeps growing; rebuildTaskList stops appending
     * once it passes MAX_TASKLIST_SIZE.
     */
    public  ArrayList<TNetCommandTask> taskList = new ArrayList<TNetCommandTask>();//任务指令列表(缓存)
    public  String cloudConfigResp         = "";  //请求配置后收到的Response包体(缓存)
    /**
     * rebuildTaskList adds MIN_QUERY_TASKCLOUD_INTERVAL to this value to decide whether it may
     * append a new task yet.
     */
    public  long   lastQueryTaskCloudTime  = 0;   //最后一次拉取任务的时间 单位为ms
    /** 已经存在的任务ID集合,用于防重复 */
    private HashSet<String> existedTaskIdSet = new HashSet<String>();
    /**
     * Set once by registerCallback; later registrations are ignored.
     */
    public  VmpCallback signalPipeCallback = null;//用来传输至信令通道的请求

    /**
     * 执行单个任务(串行)，遇到第一个没有执行的任务就执行它
     * 一次只执行一个任务，让出线程
     * */
    private void executeSingleTask(){
        for (TNetCommandTask task : taskList) {
            //如果为未执行状态
            if (task.status == TaskStatus.TODO.getKey()
                    || task.status == TaskStatus.DOING.getKey()
                    || task.status == TaskStatus.REDO.getKey()){
                //执行
                task.executeTask();
                //上报结果
                task.reportResult();
                //返回
                return;
            }
        }
    }

    private TransceiverManager(){}

    public static TransceiverManager getInstance(){
        return TaskManagerInstance.INSTANCE;
    }
    /**
     * Holder idiom: INSTANCE is created by JVM class initialisation on the first getInstance call.
     */
    private static class TaskManagerInstance{
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }

    /**
     * 判断task是否已经存在
     * @param taskId 任务ID
     * @return true 任务已经存在
     */
    public boolean checkTaskExisted(String taskId){
        // Add-if-absent: the first call with an id records it and returns false, and any later
        // call with that id returns true.
        if (existedTaskIdSet.contains(taskId)){
            return true;
        }else{
            LogUtil.i(TAG,String.format("[TransceiverManager.checkTaskExisted] add %s to existedTaskIdSet", taskId));
            existedTaskIdSet.add(taskId);
        }
        return false;
    }

    /**
     * 获取没有执行的命令数量
     */
    private int getUnexecuteTaskNum(){
        // The worker loop in start exits when this count reaches 0.
        int unexecuteTaskNum = 0;
        for (TNetCommandTask task : taskList) {
            //如果为未执行状态
            if (task.status == TaskStatus.TODO.getKey()
                    || task.status == TaskStatus.DOING.getKey()
                    || task.status == TaskStatus.REDO.getKey()){
                unexecuteTaskNum++;
            }
        }
        return unexecuteTaskNum;
    }



    /**
     * 关闭sdk的debug模式
     * @return 当前的sdk状态
     */
    public int closeSDKLogMode() {
        if (_context == null){
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        try {
            String exFileDir = FileUtil.getExFileDir(_context);
            String debugLogPath = exFileDir + "/"+ConfigConsts.DEBUG_LOG_FILE;
            File logPath = new File(debugLogPath);
            // Removing the file means initLogMode no longer finds it, so a later open or init will
            // not switch back to verbose.
            if (logPath.exists()){
                logPath.delete();
            }
            LogUtil.closeAllLogMode();
            Log.i(TAG,"[TransceiverManager.closeSDKLogMode]关闭SDK日志模式成功");
        }catch (Exception ex){
            LogUtil.e(TAG,String.format("[TransceiverManager.closeSDKLogMode]%s",ex.toString()));
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 检测日志模式
     */
    private void initLogMode(){
        // A debug file present at the expected path raises the level to VERBOSE; a missing file
        // leaves the current level unchanged.
        String exFileDir = FileUtil.getExFileDir(_context);
        //检测debug模式
        String debugLogPath = exFileDir + "/"+ConfigConsts.DEBUG_LOG_FILE;
        if (LogUtil.checkDebugLogFile(debugLogPath)){
            //输出日志到文件
            LogUtil.d(TAG, "[TransceiverManager.checkLogMode]: found log file. logfile path: " + debugLogPath);
            LogUtil.setLevel(Log.VERBOSE);
        }
    }

    /**
     * 开启sdk的debug模式
     * @return 当前的sdk状态
     */
    public int openSDKLogMode() {
        if (_context == null){
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        try {
            String exFileDir = FileUtil.getExFileDir(_context);
            String debugLogPath = exFileDir + "/"+ConfigConsts.DEBUG_LOG_FILE;
            File logPath = new File(debugLogPath);
            // The file is created before initLogMode, so the check that follows finds it and can
            // switch to verbose.
            if (!logPath.exists()){
                logPath.createNewFile();
            }
            initLogMode();
        }catch (Exception ex){
            LogUtil.e(TAG,String.format("[TransceiverManager.openSDKLogMode]%s",ex.toString()));
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        LogUtil.i(TAG,"[TransceiverManager.openSDKLogMode]开启SDK日志模式成功");
        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * 使用前第一步应该初始化
     */
    public void init(String openid, String appid, Context context) {
        // A second init is ignored even when it passes a different openid or appid, which also
        // stops the URLs from being prefixed twice.
        if (_context != null){
            LogUtil.i(TAG,"[TransceiverManager.init] repeat init,so quit ");
            return;
        }
        //参数校验
        if (context == null || openid == null || appid == null){
            LogUtil.e(TAG,"[TransceiverManager.init] invalid params");
            return;
        }
        _context = context;
        this.openid = openid;
        this.appid = appid;
        this.netprottype = NetUtil.getNetworkProtocol();//网络协议
        this.netaccesstype = NetUtil.getNetworkState(_context);//网络接入方式

        //检测日志模式
        initLogMode();
        //初始化上报信息
        ReportBase.getInstance().init(this.openid,this.appid);
        //将sdk的初始化任务添加到任务列表中
        HashMap<String,String> param = new HashMap<String,String>();
        // Seeding one pending task makes the taskList.size() check in start pass.
        taskList.add(new AutoInitTask("sdk",0,"sdk",param));

		//拉取配置的url
		String packageName = getGamePackageName();
		if (packageName!= null && packageName.length() > 1){
			String[] pkgNames = packageName.split("\\.");
			if (pkgNames.length > 2){
				ConfigConsts.RELEASE_CLOUDCONFIG_URL = String.format("%s%s",pkgNames[pkgNames.length-1],ConfigConsts.RELEASE_CLOUDCONFIG_URL);
			}
		}
		//拼接下载地址
        ConfigConsts.RELEASE_CLOUDCONFIG_URL = String.format("https://%s",ConfigConsts.RELEASE_CLOUDCONFIG_URL);
        ConfigConsts.RELEASE_LDNS_HOST_URL = String.format("https://%s",ConfigConsts.RELEASE_LDNS_HOST_URL);
        ConfigConsts.RELEASE_V6IP_HOST_URL = String.format("https://%s",ConfigConsts.RELEASE_V6IP_HOST_URL);

        LogUtil.i(TAG,String.format("[TransceiverManager.init] url=%s,openid=%s,appid=%s,netprottype=%s,netaccesstype=%s",
                ConfigConsts.RELEASE_CLOUDCONFIG_URL,this.openid,this.appid,netprottype,netaccesstype));
        LogUtil.i(TAG,"[TransceiverManager.init] init over");
    }

	/**
	 * 获取包名
	 */
	public String getGamePackageName(){
		// Requires init to have run; before that, _context is null and this call throws
		// NullPointerException.
		return _context.getPackageName();
	}

    /**
     * 获取外部文件存储路径
     */
    public String getExFileDir(){
        return FileUtil.getExFileDir(_context);
    }

    /**信令通道callback注册方法**/
    public void registerCallback(VmpCallback callback){
        // The first non-null callback is kept; later ones only log a message.
        if (callback!= null){
            if (this.signalPipeCallback == null){
                this.signalPipeCallback = callback;
                LogUtil.d(TAG,"[TransceiverManager.registerCallback] success");
            }else{
                LogUtil.d(TAG,"[TransceiverManager.registerCallback] failed,repeat registe");
            }
        }else{
            LogUtil.d(TAG,"[TransceiverManager.registerCallback] failed,callback is null");
        }
    }

    //任务线程
    private Thread mThread = null;
    /**
     * Volatile so that a stop called on another thread is seen by the worker loop.
     */
    private volatile boolean runningFlag = false;

    /**
     * 开启任务线程
     */
    public int start(){

        //检测是否已经开启
        if (mThread != null ){
            LogUtil.e(TAG,"[TransceiverManager.start] mThread is not null; mThread.isAlive:"+mThread.isAlive());
        }else{
            LogUtil.e(TAG,"[TransceiverManager.start] mThread is null");
        }
        // Returns -1 until a successful init has set _context and seeded the list.
        if (this.taskList.size() == 0 || _context == null || openid == null || appid == null ){
            LogUtil.e(TAG,"[TransceiverManager.start] please init first!");
            return -1;
        }

        try{
            //如果不是运行状态就运行
            if (mThread == null || !mThread.isAlive()){
                //开启任务
                runningFlag = true;
                mThread = new Thread(new Runnable() {
                    public void run() {
                        //重建任务
                        TransceiverManager.getInstance().rebuildTaskList();
                        // The loop exits when runningFlag is cleared or nothing is pending; the
                        // thread then ends, so a later start can create a new one.
                        while(true && runningFlag){
                            //如果没有任务可以执行就退出
                            if (TransceiverManager.getInstance().getUnexecuteTaskNum() <= 0){
                                break;
                            }
                            TransceiverManager.getInstance().executeSingleTask();
                        }
                    }
                },"tranceiver");
                mThread.start();
                LogUtil.e(TAG,"[TransceiverManager.start] 任务线程已经被开启"+mThread.getState().toString());
            }
        }
        catch (Exception ex){
            this.runningFlag = false;
            LogUtil.e(TAG,String.format("[TransceiverManager.start] 任务线程开启出现异常%s",ex.toString()));
            return -1;
        }
        return 0;
    }

    /**
     * 关闭任务线程
     */
    public int stop(){
        // Clearing the flag ends the loop after the current task. interrupt only affects blocking
        // calls inside a task that respond to it, because executeSingleTask never checks it. The
        // method returns 1 only if that attempt throws.
        this.runningFlag = false;
        if (mThread == null){
            LogUtil.e(TAG,"[TransceiverManager.stop] 任务线程并没有被开启");
        }else{
            //没有退出就强行退出
            try{
                if(mThread.isAlive()){
                    mThread.interrupt();
                    LogUtil.e(TAG,
                            String.format("[TransceiverManager.stop] 任务线程被强制终止,alive:%s,interrupt:%s",
                                    mThread.isAlive(),mThread.isInterrupted()));
                }else{
                    LogUtil.e(TAG,"[TransceiverManager.stop] 任务线程已经自动退出");
                }
            }catch (Exception ex){
                ex.printStackTrace();
                LogUtil.e(TAG,
                        String.format("[TransceiverManager.stop] 任务线程终止异常:%s",ex.toString()));
                return 1;
            }
        }
        return 0;
    }

    /**
     * 重建任务列表
     *
     * 当任务全部执行完了，视情况决定要不要重建任务，
     * 受任务列表长度和拉取间隔的限制
     * @return 成功添加任务，返回true
     */
    private boolean rebuildTaskList(){

        //如果还有任务没有执行就返回
        int unexecuteTaskNum = this.getUnexecuteTaskNum();
        // Appending is allowed only after every earlier task has left the pending states.
        if (unexecuteTaskNum > 0){
            LogUtil.d(TAG,String.format("[TransceiverManager.rebuildTaskList] failed, unexecuteTaskNum(%d) is not 0",
                    unexecuteTaskNum));
            return false;
        }
        //如果列表过长 不执行
        if (this.taskList.size() > ConfigConsts.MAX_TASKLIST_SIZE){
            LogUtil.d(TAG,String.format("[TransceiverManager.rebuildTaskList] failed, tasklist size(%d) is too long",
                    this.taskList.size()));
            return false;
        }
        //循环之间间隔是否太短，是则退出
        long curTime = System.currentTimeMillis();
        // With a last time of 10,000 ms and an interval of 5,000 ms, a call at 14,000 ms is
        // refused and one at 15,000 ms passes.
        if (getInstance().lastQueryTaskCloudTime + ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL > curTime){
            LogUtil.d(TAG,String.format("[TransceiverManager.rebuildTaskList] failed, query too frequently; " +
                    "last is %d, current is %d, min is %d",
                    getInstance().lastQueryTaskCloudTime,curTime,ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL));
            return false;
        }
        //添加自动初始化任务
        HashMap<String,String> param = new HashMap<String,String>();
        // Appends the same kind of task that init seeds, so each accepted rebuild starts the cycle
        // again.
        this.taskList.add(new AutoInitTask("sdk",0,"sdk",param));
        LogUtil.i(TAG,"[TransceiverManager.rebuildTaskList] success");
        return true;
    }


}
