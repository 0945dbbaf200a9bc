/*
 * Wraps a native download engine that starts HLS, MP4 and URL-list downloads, stops them by task
 * id and reports their state to an OnDownloadListener. One lazily created instance loads the
 * native libraries and then hands native code a weak reference to itself. Native code passes that
 * reference back to the static callbacks, which build a DownloadMessage and post it to an
 * EventHandler on the main looper; the handler then calls the listener method that matches the
 * message code. Each JNI call is guarded by ARMLibLoaderMgr's two flags and returns -1, "" or
 * nothing when the libraries are unavailable. An event is dropped if no listener is set, if no
 * handler exists or if the instance has been collected.
 */
package com.tencent.edu.arm.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tencent.edu.arm.player.annotations.CalledByNative;
import com.tencent.edu.arm.player.log.ARMLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * 音视频下载功能
 */
@SuppressWarnings({"unused", "JniMissingFunction"})
public class ARMDownload {
    private static final String TAG = "ARMDownload";

    // Created on the first getInstance call; no code in this class clears it, so the same object
    // serves every later caller.
    private static ARMDownload instance;

    // Read by EventHandler when each message is dispatched, not when it is posted; while it is
    // null, every event is silently dropped.
    private OnDownloadListener mOnDownloadListener;
    // Holds the last path given to setDbPath; the path is also pushed to native code at that
    // moment.
    private String mDbPath;

    // Property ids passed to the native task getters; convertMedia(int) uses them to read a task's
    // URL, total size and downloaded size.
    private static final int DC_PROP_STRING_URL = 1001;

    private static final int DC_PROP_LONG_SIZE = 1002;
    private static final int DC_PROP_LONG_DOWNLOAD_SIZE = 1003;

    // Null only when no main looper is available; in that case both native callbacks return before
    // building or posting anything.
    private EventHandler mEventHandler;
    // Values of `what` that native code sends; EventHandler maps each one to exactly one listener
    // method and ignores any other value.
    private static final int MSG_RESUME = 100;
    private static final int MSG_STOP = 300;
    private static final int MSG_ERROR = 500;
    private static final int MSG_FINISH = 600;
    private static final int MSG_PROGRESS = 900;

    private ARMDownload() {
        this(null);
    }

    // Libraries must be loaded before setup, because nativeDownloadSetup checks the flags that
    // loading sets; if a library failed to load, setup is skipped and every later wrapper call
    // fails the same check.
    private ARMDownload(ARMLibLoader libLoader) {
        ARMLibLoaderMgr.loadLibrariesOnce(libLoader);
        /*
         * Native setup requires a weak reference to our object.
         */
        Looper looper = Looper.getMainLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        // A weak reference keeps native code's handle from holding this instance alive; the same
        // object comes back as weakThiz in onNativeInvoke and postEventFromNative.
        nativeDownloadSetup(new WeakReference(this));
    }

    // Builds a media snapshot by querying native code once per property for the task; it returns
    // null only when the native URL is null, and EventHandler then drops the event. When the
    // libraries are unavailable, the getters return "" and -1, so a media with an empty URL and
    // sizes of -1 is returned instead.
    private ARMDownloadMedia convertMedia(int tid) {
        String url = downloadGetTaskPropString(DC_PROP_STRING_URL, tid);
        if (url == null)
            return null;
        ARMDownloadMedia media = new ARMDownloadMedia();
        // The native getter returns an int, which is widened into the long fields.
        media.size = downloadGetTaskPropLong(DC_PROP_LONG_SIZE, tid);
        media.downloadSize = downloadGetTaskPropLong(DC_PROP_LONG_DOWNLOAD_SIZE, tid);
        media.url = url;
        media.tid = tid;
        return media;
    }

    // Reads everything from the native event bundle; Bundle returns null for missing string keys
    // and 0 for missing long keys, so this never returns null. This is the only path that sets
    // playPath.
    private static ARMDownloadMedia convertMedia(int tid, Bundle bundle) {
        String url = bundle.getString("url");
        String playPath = bundle.getString("playPath");
        long totalSize = bundle.getLong("totalSize");
        long downloadedSize = bundle.getLong("downloadedSize");
        ARMDownloadMedia media = new ARMDownloadMedia();
        media.size = totalSize;
        media.downloadSize = downloadedSize;
        media.url = url;
        media.tid = tid;
        media.playPath = playPath;
        return media;
    }

    // Returns -1 when the libraries are not loaded or failed to load.
    private int downloadGetTaskPropLong(int prop, int tid) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            return download_get_task_prop_long(prop, tid);
        } else {
            ARMLog.e(TAG, "can't call downloadGetTaskPropLong jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return -1;
        }
    }

    // Returns an empty string rather than null when the libraries are unavailable.
    private String downloadGetTaskPropString(int prop, int tid) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            return download_get_task_prop_string(prop, tid);
        } else {
            ARMLog.e(TAG, "can't call downloadGetTaskPropString jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return "";
        }
    }

    private native int download_get_task_prop_long(int prop, int tid);

    private native String download_get_task_prop_string(int prop, int tid);

    // The first call runs the private constructor, which loads the libraries and registers with
    // native code; every later call returns that same object.
    public static ARMDownload getInstance() {
        if (instance == null) {
            instance = new ARMDownload();
        }
        return instance;
    }

    /**
     * for test only
     */
    public static void httpClientImplTest() {
        ARMLog.i(TAG, "httpclientimpl_test for test only");
        // Unlike the other wrappers, this calls the native entry without checking the loader
        // flags, so the libraries must already be loaded, for example by an earlier getInstance
        // call.
        httpclientimpl_test();
    }

    private static native void httpclientimpl_test();

    // Called only from finalize; it releases the native state that native_download_setup created.
    private void nativeDownloadFree() {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_free jni");
            native_download_free();
            ARMLog.d(TAG, "end native_download_free jni");
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadFree jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    // Returns the native task id, which later identifies the task to stop and appears as tid in
    // callback events; -1 means the library was unavailable.
    private int nativeDownloadHlsStart(String vodId, String token, int type) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_hls_start jni %s", vodId);
            int taskId = native_download_hls_start(vodId, token, type);
            ARMLog.d(TAG, "end native_download_hls_start jni %s", vodId);
            return taskId;
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadHlsStart jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return -1;
        }
    }

    private int nativeDownloadMp4Start(String vodId) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_mp4_start jni %s", vodId);
            int taskId = native_download_mp4_start(vodId);
            ARMLog.d(TAG, "end native_download_mp4_start jni %s", vodId);
            return taskId;
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadMp4Start jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return -1;
        }
    }

    // Receives the WeakReference built in the constructor; if the guard fails, native code never
    // learns the reference and no events are delivered.
    private void nativeDownloadSetup(Object weakThiz) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_setup jni");
            native_download_setup(weakThiz);
            ARMLog.d(TAG, "end native_download_setup jni");
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadSetup jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    // Passes the task id straight to native code without checking it; the outcome arrives later as
    // a native event.
    private void nativeDownloadStop(int tid) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_stop jni %s", tid);
            native_download_stop(tid);
            ARMLog.d(TAG, "end native_download_stop jni");
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadStop jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    // Both arrays are passed through unchanged; only the URLs are logged.
    private int nativeDownloadUrlsStart(String[] urls, double[] weights) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_urls_start jni %s", Arrays.toString(urls));
            int taskId = native_download_urls_start(urls, weights);
            ARMLog.d(TAG, "end native_download_urls_start jni %s", Arrays.toString(urls));
            return taskId;
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadUrlsStart jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return -1;
        }
    }

    // These static settings need no instance, but they take effect only after loadLibrariesOnce
    // has run, for example after getInstance; before that, each one logs an error and does
    // nothing.
    public static void nativeEnableIPOverHttpDNS(boolean enabled) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_enableIPOverHttpDNS jni %s", enabled);
            native_enableIPOverHttpDNS(enabled);
            ARMLog.d(TAG, "end native_enableIPOverHttpDNS jni");
        } else {
            ARMLog.e(TAG, "can't call nativeEnableHttpDNS jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeEnableMultiDownload(boolean enabled) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_enableMultiDownload jni %s", enabled);
            native_enableMultiDownload(enabled);
            ARMLog.d(TAG, "end native_enableMultiDownload jni");
        } else {
            ARMLog.e(TAG, "can't call nativeEnableMultiDownload jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeEnableProxy(boolean enabled) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_enableProxy jni %s", enabled);
            native_enableProxy(enabled);
            ARMLog.d(TAG, "end native_enableProxy jni");
        } else {
            ARMLog.e(TAG, "can't call nativeEnableProxy jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeLogDebug(boolean enabled) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_logDebug jni %s", enabled);
            native_logDebug(enabled);
            ARMLog.d(TAG, "end native_logDebug jni");
        } else {
            ARMLog.e(TAG, "can't call nativeLogDebug jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeProxy(String proxy) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_proxy jni %s", proxy);
            native_proxy(proxy);
            ARMLog.d(TAG, "end native_proxy jni");
        } else {
            ARMLog.e(TAG, "can't call nativeProxy jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeProxyExtraHeader(String header) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_proxyExtraHeader jni %s", header);
            native_proxyExtraHeader(header);
            ARMLog.d(TAG, "end native_proxyExtraHeader jni");
        } else {
            ARMLog.e(TAG, "can't call nativeProxyExtraHeader jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    // Native code receives the path only if the guard passes; mDbPath is set by the caller either
    // way.
    private void nativeSetDbPath(String path) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_set_db_path jni :%s", path);
            native_set_db_path(path);
            ARMLog.d(TAG, "end native_set_db_path jni");
        } else {
            ARMLog.e(TAG, "can't call nativeSetDbPath jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeSetLogLevel(int level) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start nativeSetLogLevel jni %s", level);
            native_setLogLevel(level);
            ARMLog.d(TAG, "end nativeSetLogLevel jni");
        } else {
            ARMLog.e(TAG, "can't call nativeSetLogLevel jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    // JNI binds each native method by class, name and signature, so renaming any of these breaks
    // the link to the native side.
    private native void native_download_free();

    private native int native_download_hls_start(String vodId, String token, int Definition_Id);

    private native int native_download_mp4_start(String vodId);

    private native void native_download_setup(Object ARMDownload_this);

    private native void native_download_stop(int tid);

    private native int native_download_urls_start(String[] urls, double[] weights);

    private static native void native_enableIPOverHttpDNS(boolean enable);

    private static native void native_enableMultiDownload(boolean enable);

    private static native void native_enableProxy(boolean enable);

    private static native void native_logDebug(boolean enable);

    private static native void native_proxy(String proxy);

    private static native void native_proxyExtraHeader(String header);

    private static native void native_setLogLevel(int level);

    private native void native_set_db_path(String path);

    /**
     * Called from native code when an interesting event happens.  This method
     * just uses the EventHandler system to post the event back to the main app thread.
     * We use a weak reference to the original ARMDownload object so that the native
     * code is safe from the object disappearing from underneath it.
     */
    @CalledByNative
    private static boolean onNativeInvoke(Object weakThiz, int what, Bundle args) {
        // Returns false when there is no reference or when the tid is negative; it returns true
        // once the event is posted, and also when the instance has been collected or has no
        // handler, even though the event is dropped then.
        if (weakThiz == null) {
            return false;
        }
        // The object was created in the constructor as a WeakReference, so this cast relies on
        // native code returning that same object.
        ARMDownload download = (ARMDownload) ((WeakReference) weakThiz).get();
        if (download == null) {
            return true;
        }
        if (download.mEventHandler == null) {
            return true;
        }

        // Bundle.getInt returns 0 for a missing key, so an event without a tid is treated as task
        // 0.
        int tid = args.getInt("tid");
        if (tid < 0) {
            return false;
        }

        // A code of 0 is taken as success, and errorMsg is read only for a nonzero code.
        int errorCode = args.getInt("errorCode");
        DownloadMessage msg = new DownloadMessage();
        // The media comes from the bundle, so it is never null on this path, unlike in
        // postEventFromNative.
        msg.media = convertMedia(tid, args);
        msg.errorCode = errorCode;
        if (errorCode != 0) {
            msg.errorMsg = args.getString("errorMsg");
        }

        // arg1 carries the tid and arg2 the error code, but handleMessage reads only what and obj.
        // sendMessage queues the message onto the main looper, so listener calls run on the main
        // thread whatever thread native code used.
        Message m = download.mEventHandler.obtainMessage(what, tid, errorCode, msg);
        download.mEventHandler.sendMessage(m);

        return true;
    }

    /**
     * Called from native code to forward a native log line to ARMLog,
     * choosing the log method by the native log level.
     */
    @CalledByNative
    private static void onNativeLog(Object weakThiz, int level, String tag, byte[] msg) {
        // Decodes the bytes with the platform default charset.
        String message = new String(msg);
        // levels follow Android's log priorities: 3 debug, 4 info, 5 warn
        if (level <= Log.DEBUG) {
            ARMLog.d(tag, message);
        } else if (level <= Log.INFO) {
            ARMLog.i(tag, message);
        } else if (level <= Log.WARN) {
            ARMLog.w(tag, message);
        } else {
            ARMLog.e(tag, message);
        }
    }

    /**
     * Called from native code when an interesting event happens.  This method
     * just uses the EventHandler system to post the event back to the main app thread.
     * We use a weak reference to the original ARMDownload object so that the native
     * code is safe from the object disappearing from underneath it.
     */
    @CalledByNative
    private static void postEventFromNative(Object weakThiz, int what, int tid, int errorCode, Object errorMsg) {
        // Does the same job as onNativeInvoke, but fields arrive as arguments and the media is
        // read back from native code by tid, so it costs three extra JNI getter calls per event.
        if (weakThiz == null) {
            return;
        }
        ARMDownload download = (ARMDownload) ((WeakReference) weakThiz).get();
        if (download == null) {
            return;
        }
        if (download.mEventHandler == null) {
            return;
        }
        DownloadMessage msg = new DownloadMessage();
        // May be null if native code has no URL for the tid; handleMessage then drops the event.
        msg.media = download.convertMedia(tid);
        msg.errorCode = errorCode;
        if (errorMsg != null) {
            // Native code must pass a String here; any other non-null type throws
            // ClassCastException on the native caller's thread.
            msg.errorMsg = (String) errorMsg;
        }

        Message m = download.mEventHandler.obtainMessage(what, tid, errorCode, msg);
        download.mEventHandler.sendMessage(m);
    }

    // Returns a task id for stop and callback matching, or -1 if the libraries are unavailable.
    public int downloadHls(String vodId, String token, int type) {
        return nativeDownloadHlsStart(vodId, token, type);
    }

    public int downloadMp4(String vodId) {
        return nativeDownloadMp4Start(vodId);
    }

    public int downloadUrls(String[] urls, double[] weights) {
        return nativeDownloadUrlsStart(urls, weights);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            nativeDownloadFree();
        } finally {
            super.finalize();
        }
    }

    public void setDbPath(String localRoot) {
        this.mDbPath = localRoot;
        nativeSetDbPath(localRoot);
    }

    // Returns this so calls can be chained; a new listener also receives messages that are already
    // queued, because the handler reads the field at dispatch time.
    public ARMDownload setListener(OnDownloadListener listener) {
        this.mOnDownloadListener = listener;
        return this;
    }

    public void stop(int tid) {
        nativeDownloadStop(tid);
    }

    // Holds only a weak reference, so messages waiting in the main queue do not keep the download
    // instance alive.
    private static class EventHandler extends Handler {
        private final WeakReference<ARMDownload> downloadRef;

        public EventHandler(ARMDownload download, Looper looper) {
            super(looper);
            downloadRef = new WeakReference<ARMDownload>(download);

        }

        @Override
        public void handleMessage(Message msg) {
            ARMDownload download = downloadRef.get();
            if (download == null || download.mOnDownloadListener == null) {
                return;
            }

            // The cast holds because only the two native callbacks post to this handler, and both
            // attach a DownloadMessage.
            DownloadMessage downloadMsg = (DownloadMessage) msg.obj;

            ARMDownloadMedia media = downloadMsg.media;
            if (media == null) {
                return;
            }
            // Codes not listed below fall through with no callback.
            switch (msg.what) {
                case MSG_RESUME:
                    download.mOnDownloadListener.downloadBegin(download, media);
                    break;
                case MSG_STOP:
                    download.mOnDownloadListener.downloadEnd(download, media);
                    break;
                case MSG_ERROR:
                    download.mOnDownloadListener.downloadError(download, media, downloadMsg.errorCode, downloadMsg.errorMsg);
                    break;
                case MSG_FINISH:
                    download.mOnDownloadListener.downloadFinish(download, media);
                    break;
                case MSG_PROGRESS:
                    download.mOnDownloadListener.downloadProgress(download, media);
                    break;
            }
        }
    }

    // Carries one event from a native callback to the main thread; errorMsg stays null unless
    // native code supplied one.
    private static class DownloadMessage {
        ARMDownloadMedia media;
        int errorCode;
        String errorMsg;
    }

    // All callbacks run on the main looper thread, and each receives the instance and a non-null
    // media.
    public interface OnDownloadListener {

        void downloadBegin(ARMDownload download, ARMDownloadMedia media);

        void downloadEnd(ARMDownload download, ARMDownloadMedia media);

        void downloadError(ARMDownload download, ARMDownloadMedia media, int errorCode, String errorMsg);

        void downloadFinish(ARMDownload download, ARMDownloadMedia media);

        void downloadProgress(ARMDownload download, ARMDownloadMedia media);

    }
}
