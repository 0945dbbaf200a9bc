/*
 * Uploads log files from the app's external files directory to a remote server as one zip archive,
 * and records the outcome in the `result` map. The flow runs in this order: the constructor fills
 * `data` and seeds `result`, then `executeTask` advances `status`, validates and normalizes
 * parameters, confines the path, lists the newest files, checks their total size, zips them,
 * uploads the zip, and deletes it. Finally, `reportResult` sends `result` once for a finished task
 * and marks it `UPLOAD`. The state shared between these steps (`status`, `errorCode`,
 * `executeCount`, `data` and `result`) is held in fields that this class sets but does not
 * declare.
 */
package com.tencent.gcloud.transceivertool.command.TransferFile;

import android.util.Log;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.FileUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

//传输日志文件指令
public class TransferFileTask extends TNetCommandTask {

    private String TAG = ConfigConsts.LOG_TAG;

    /**
     * Seeds every report key with an empty string, so the report always carries the same field set
     * even when execution stops early. The `event_id` is generated once per task object, so
     * retries of this object reuse it.
     */
    public TransferFileTask(String name, long taskid, String type, Map<String, String> msg) {
        this.name = name;
        this.taskID = taskid;
        this.type = type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(msg);
        this.result.put("taskid", String.valueOf(taskid));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("network_type", "");
        this.result.put("client_addr", "");
        this.result.put("filename", "");
        this.result.put("filesize", "");
        this.result.put("client_path", "");
        this.result.put("server_path", "");
        this.result.put("upload_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");

    }

    /**
     * Also normalizes `data` in place. It sets a default `bucket` when that value is blank, and it
     * resets `maxFileNum` and `maxFileSize` to their defaults when they are missing, non-numeric,
     * below 1 or above the maximum. For example, a `maxFileNum` of "0" or "abc" becomes
     * `FILE_DEFAUT_MAXNUM`. For `type`, only the key has to be present; its value may be null or
     * empty.
     */
    @Override
    public boolean checkParamValid() {
        //1检查参数存在性, 任何一个为空，认为非法
        /*
            type
            logPath
            url
            authCode
            destName
            bucket: 为空时使用默认bucket
        */
        if(data == null) {
            return false;
        }

        if(!data.containsKey("type")){
            return false;
        }

        if(!data.containsKey("logPath") || data.get("logPath") == null || data.get("logPath").length() < 1){
            return false;
        }

        if(!data.containsKey("authCode") || data.get("authCode") == null || data.get("authCode").length() < 1){
            return false;
        }

        if(!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1){
            return false;
        }

        if(!data.containsKey("destName") || data.get("destName") == null || data.get("destName").length() < 1){
            return false;
        }

        if(!data.containsKey("bucket") || data.get("bucket") == null || data.get("bucket").length() < 1){
            data.put("bucket", ConfigConsts.COS_DEFAULT_BUCKET);
        }

        try{
            // A missing key yields null here, and `Integer.valueOf(null)` throws
            // `NumberFormatException`, which the catch turns into the default.
            int tmp = Integer.valueOf(data.get("maxFileNum"));
            if (tmp < 1 || tmp > ConfigConsts.FILE_DEFAUT_MAXNUM) {
                data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
            }
        } catch (Exception e) {
            data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
        }

        try{
            int tmp = Integer.valueOf(data.get("maxFileSize"));
            if (tmp < 1 || tmp > ConfigConsts.FILE_DEFAUT_MAXSIZE) {
                data.put("maxFileSize", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
            }
        } catch (Exception e) {
            data.put("maxFileSize", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
        }

        return true;
    }

    //上传日志的目录必须是game-data/packagename之下，且不存在上级目录的使用
    private boolean checkFileGDPR(String logPath) {
        // The path is rejected when the external directory or the package name is unknown, or when
        // it contains "..". That includes harmless names such as "a..b". A relative path passes
        // this check because `executeTask` later prefixes it with the external files directory.
        String externalPath = TransceiverManager.getInstance().getExFileDir();
        String pkgName = TransceiverManager.getInstance().getGamePackageName();
        if (externalPath == null || externalPath.length() == 0 || pkgName == null || pkgName.length() == 0) {
            return false;
        }

        //不存在上级目录的使用
        if (logPath.contains("..")) {
            return false;
        }

        //绝对路径中必须有一级目录为pkgname，且在外部文件目录之下
        if (logPath.startsWith("/") && (!hasPathSegment(logPath, pkgName) || !isInsideDir(logPath, externalPath))) {
            return false;
        }

        return true;
    }

    /**
     * Canonicalizing first resolves "." and symbolic links, so the segment test applies to the
     * real location. For example, "/x/com.app/files" matches "com.app", but "/x/com.appx/files"
     * does not. An IOException counts as no match.
     */
    private boolean hasPathSegment(String path, String segment) {
        String canonicalPath;
        try {
            canonicalPath = new File(path).getCanonicalPath();
        } catch (IOException e) {
            return false;
        }
        for (String part : canonicalPath.split("/")) {
            if (part.equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private boolean isInsideDir(String path, String dir) {
        try {
            // Appending "/" to both sides stops a sibling directory from matching by prefix. For
            // example, "/d/files2/" does not start with "/d/files/", while "/d/files" itself does
            // match.
            return (new File(path).getCanonicalPath() + "/").startsWith(new File(dir).getCanonicalPath() + "/");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The range is inclusive at the top and excludes zero. With a maximum of 100, a total of 100
     * passes, while 101 or 0 fail.
     */
    private boolean checkFileSize(int fileSize, int maxFileSize) {
        if (fileSize > maxFileSize || fileSize == 0) {
            return false;
        }

        return true;
    }

    /**
     * A single file yields one entry. A directory yields only its direct regular files, without
     * recursion. A missing path, or a `listFiles` call that returns null, yields an empty list.
     */
    private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String srcPath){
        ArrayList<UploadFileInfo> fileList = new ArrayList<>();

        File srcFile = null;
        if (!FileUtil.checkFileExsits(srcPath)) {
            return fileList;
        }

        srcFile = new File(srcPath);

        if (srcFile.isFile()) {
            fileList.add(new UploadFileInfo(srcFile));

        } else if (srcFile.isDirectory()) {
            File[] files = srcFile.listFiles();

            if (files == null) {
                return fileList;
            } else {
                for (File tmp : files) {
                    if (tmp.isFile()) {
                        fileList.add(new UploadFileInfo(tmp));
                    }
                }
            }

        }

        //从小到大排序，降序显示，是时间新的日志在前面
        Collections.sort(fileList);                 //小到大，[昨天][今天]
        // Reversing the ascending sort puts the newest files first. This is why later limits by
        // count keep the most recent logs.
        Collections.reverse(fileList);            //[今天][昨天]

        return fileList;
    }

    /**
     * This sums the lengths of the first `limitNum` entries, which are the same newest files that
     * `compressFile` will archive. A `limitNum` outside 1..`FILE_DEFAUT_MAXNUM` returns 0, and
     * `checkFileSize` then rejects that total.
     */
    private int getFileSize(ArrayList<UploadFileInfo> files, int limitNum) {
        if (limitNum < 1 || limitNum > ConfigConsts.FILE_DEFAUT_MAXNUM) {
            return 0;
        }

        int fileNum = 0;
        int size = 0;
        for (UploadFileInfo tmp : files) {
            if (fileNum >= limitNum) {
                break;
            }

            size += tmp.fileHandle.length();

            ++ fileNum;
        }

        return size;
    }

    @Override
    public void executeTask() {
        // This is the start time for `event_total_time`, which is written in the finally block.
        long start = System.currentTimeMillis();

        //task status迁移: TODO -> DOING, DOING -> REDO, REDO保持不变，其他状态不能执行
        if(status == TaskStatus.TODO.getKey()){
            status = TaskStatus.DOING.getKey();
        } else  if(status == TaskStatus.DOING.getKey()){
            status = TaskStatus.REDO.getKey();
        } else if (status == TaskStatus.REDO.getKey()){
            // REDO状态直接继续执行
        } else {
            LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }

        LogUtil.i(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Begin,Current status is %d ", taskID, status));
        // 日志中隐藏authCode
        Map<String, String> logData = new HashMap<>(data);
        if (logData.containsKey("authCode")) {
            logData.put("authCode", "***");
        }
        LogUtil.i(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, logData.toString()));

        try {
            // The count is incremented before the check. With `MAX_EXECUTE_COUNT` set to 3, runs 1
            // to 3 proceed and run 4 is discarded. The count carries across REDO retries of the
            // same object.
            executeCount++;

            //超过最大执行次数则丢弃
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;

            }

            // Validation runs on every execution. It must come before any parsing of `maxFileNum`
            // or `maxFileSize`, because it replaces invalid values that would otherwise make
            // `Integer.valueOf` throw.
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: CheckParamValid fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            //检验上传的待同步的文件，禁止跨权限的操作，防止获取不属于本APP的文件
            //相对路径默认在外部文件目录之下
            if (!checkFileGDPR(data.get("logPath"))) {
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: checkFileGDPR fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
                return;
            }

            // These fields are filled only after validation passes, so early failures report them
            // as empty strings.
            result.put("filename", data.get("logPath"));
            result.put("client_path", data.get("logPath"));
            result.put("server_path", data.get("destName"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);

            String srcPath = null;
            // A relative path is resolved under the external files directory, which is consistent
            // with `checkFileGDPR` accepting relative paths.
            if(!data.get("logPath").startsWith("/")){
                srcPath = TransceiverManager.getInstance().getExFileDir() + File.separator + data.get("logPath");
            } else {
                srcPath = data.get("logPath");
            }

            if (!FileUtil.checkFileExsits(srcPath)) {
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Can not find log file:%s", taskID, srcPath));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                return;
            }

            int maxFileNum = Integer.valueOf(data.get("maxFileNum"));
            //按修改时间倒序获取待上传的文件列表
            ArrayList<UploadFileInfo> fileList = getFileListOrderByTimeDesc(srcPath);
            for (UploadFileInfo x : fileList) {
                Log.v(TAG, String.format("%s %s %d %d", x.fileHandle.getParent(), x.fileHandle.getAbsolutePath(),
                        x.fileHandle.lastModified(), x.fileHandle.length()));
            }

            if (fileList.size() == 0) {
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Get src filelist is empty: %s", taskID, String.valueOf(fileList.size())));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }

            // The recorded `filesize` is the uncompressed total of the files to be archived, not
            // the size of the zip.
            int fileSize = getFileSize(fileList, maxFileNum);
            result.put("filesize", String.valueOf(fileSize));
            if (!checkFileSize(fileSize, Integer.valueOf(data.get("maxFileSize")))) {
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Src filesize is not ok: %s", taskID, String.valueOf(fileSize)));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }

            // The suffix is appended to the source path. The directory "/x/logs/" gives
            // "/x/logsenq.zip" in the parent, outside the listed directory, and the file
            // "/x/a.log" gives "/x/a.logenq.zip". A trailing slash is stripped first so that the
            // zip is not created inside the directory.
            String zipPath = srcPath + "enq.zip";
            if (srcPath.endsWith("/")) {
                zipPath = srcPath.substring(0, srcPath.length()-1) + "enq.zip";
            }
            errorCode = compressFile(fileList, zipPath, maxFileNum);
            // This timestamp marks the end of compression, so `upload_time` measures only the
            // upload call.
            long t2 = System.currentTimeMillis();
            if (errorCode != ErrorCode.SUCCESS.getKey()) {
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Compress zip file %s", taskID, zipPath));
                status = TaskStatus.FAILED.getKey();
                return;
            }

            //再次检查压缩包是否存在
            if (!FileUtil.checkFileExsits(zipPath)) {
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Can not find zip file %s", taskID, zipPath));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                return;
            }

            errorCode = ReportBase.getInstance().upload2Tdm(zipPath,
                    data.get("destName"),
                    data.get("url"),
                    data.get("authCode"));
            long t3 = System.currentTimeMillis();
            result.put("upload_time", String.valueOf(t3-t2));
            // The archive is deleted whatever the upload outcome, so a REDO retry rebuilds it from
            // the current files.
            new File(zipPath).delete();

            // Only a null HTTP response leads to REDO and allows a retry. Every other non-success
            // code is final.
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                status = TaskStatus.DONE.getKey();
            } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                //超时的情况，置为REDO以便重试
                status = TaskStatus.REDO.getKey();
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Fail:response is null(timeout) ", taskID));
            } else {
                //远端鉴权失败或解析失败
                status = TaskStatus.FAILED.getKey();
                LogUtil.e(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Faild:remote cos server error(auth fail/parse fail) ", taskID));
            }

        } catch (Exception e) {
            // Any unexpected exception, such as a runtime failure in a helper, ends the task as
            // FAILED with an unknown-error code.
            status = TaskStatus.FAILED.getKey();
            LogUtil.i(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d Fail:\n%s", taskID, e.toString()));
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        } finally {
            // This block runs for every exit from the try, including the early returns. It does
            // not run for the status rejection before the try, and that path leaves `event_code`
            // and `event_total_time` as they were.
            LogUtil.i(TAG, String.format("[TransferFileTask.executeTask] Taskid=%d End ", taskID));
            result.put("event_code", String.valueOf(errorCode));
            long end = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(end-start));
        }
    }

    /**
     * Each file becomes a flat entry named by its base name, taken in list order (newest first).
     * The loop stops after `maxFileNum` entries. A `FileNotFoundException` maps to
     * `ERROR_SYSTEM_NO_FILE` and any other I/O failure maps to `ERROR_SYSTEM_IO`. A failure can
     * leave a partial zip on disk.
     */
    private int compressFile(ArrayList<UploadFileInfo> files, String zipPath, int maxFileNum){
        ZipOutputStream zipos = null;
        FileInputStream fis = null;
        File zipFile = new File(zipPath);
        int ret = ErrorCode.SUCCESS.getKey();

        try {
            zipos = new ZipOutputStream(new FileOutputStream(zipFile));
            int fileCount = 0;
            for (UploadFileInfo file : files) {
                fis = new FileInputStream(file.fileHandle);
                zipos.putNextEntry(new ZipEntry(file.fileHandle.getName()));
                int len = 0;
                // File contents are copied in 1024-byte chunks until `read` returns -1 at end of
                // file.
                byte[] bytes = new byte[1024];
                while ((len = fis.read(bytes)) != -1) {
                    zipos.write(bytes, 0, len);
                }
                fis.close();

                ++fileCount;
                // The count is checked after writing, so at least one entry is written.
                // `checkParamValid` keeps `maxFileNum` at 1 or more, so the limit holds.
                if (fileCount >= maxFileNum) {
                    break;
                }
            }

            zipos.close();

        } catch (FileNotFoundException e) {
            ret = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } catch (IOException e) {
            ret = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } finally {
            try {
                // The finally block closes the streams again so that an exception partway through
                // does not leave them open.
                if (zipos != null) zipos.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return ret;
    }

    @Override
    public void reportResult() {
        //状态机和结果重新正规化
        //task: (TODO DOING REDO DONE FAILED UPLOAD)
        //对外结果: (done failed)
        //中间态不上报，其余状态上报后置为UPLOAD
        LogUtil.i(TAG, "report status=" + status);
        // Intermediate states are not reported. A REDO task is therefore reported only after a
        // later run ends in a terminal state. Setting `status` to `UPLOAD` after reporting makes
        // repeated calls send nothing.
        if (status == TaskStatus.UPLOAD.getKey() || status == TaskStatus.REDO.getKey() || status == TaskStatus.DOING.getKey()
                || status == TaskStatus.TODO.getKey()) {
            return;
        }
        ReportBase.getInstance().report2Tdm(type, result);
        status = TaskStatus.UPLOAD.getKey();
    }


    /**
     * This class wraps a file with its modification time, read once at construction. Sorting
     * therefore compares fixed values even if the file changes during the sort. The natural order
     * is oldest first.
     */
    private static class UploadFileInfo implements Comparable<UploadFileInfo> {
        private File fileHandle;
        private long modifyTime;

        private UploadFileInfo(File fileHandle) {
            this.fileHandle = fileHandle;
            this.modifyTime = fileHandle.lastModified();
        }

        @Override
        public int compareTo(UploadFileInfo b) {
            return Long.compare(this.modifyTime, b.modifyTime);
        }

    }

}
