/*
 * Wraps a native video-frame preview library. The constructor hands library loading to
 * ARMLibLoaderMgr, and each public method forwards its arguments to the private native method with
 * the same name and a leading underscore. Every forward is guarded by both
 * ARMLibLoaderMgr.loadSo() and loadSoSuccess(). If either is false, the call only logs an error,
 * and enablePreview returns false. Images come back only through the Callback registered with
 * setCallback, as bytes on success or a bare failure call.
 */
package com.tencent.edu.arm.player;

import com.tencent.edu.arm.player.log.ARMLog;

/**
 * ARM 视频预览图接口
 */
public class ARMVideoFramePreview {

    static private final String TAG = "ARMVideoFramePreview";

    public interface Callback {
        /**
         * 获取写真成功
         *
         * @param img 返回图像数据
         */
        void onSuccess(byte[] img);

        /**
         * 获取写真失败
         */
        void onFailure();
    }

    public ARMVideoFramePreview() {
        this(null);
    }

    /**
     * Library loading is delegated to ARMLibLoaderMgr.loadLibrariesOnce; the no-arg constructor
     * passes a null loader.
     */
    public ARMVideoFramePreview(ARMLibLoader loader) {
        ARMLibLoaderMgr.loadLibrariesOnce(loader);
    }

    /**
     * 预加载，参数为当前视频播放进度
     */
    public void preload(long curPos) {
        // Both loader checks are evaluated on every call, so while the library is unavailable each
        // method here logs and returns without reaching native code.
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "preload jni");
            this._preload(curPos);
        } else {
            // The two checks are called again only to report their values in the log.
            ARMLog.e(TAG, "can't call preload jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    /**
     * 获取视频指定时刻写真
     */
    public void seekLoadFrame(long seekPos) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "seekLoadFrame jni");
            this._seekLoadFrame(seekPos);
        } else {
            ARMLog.e(TAG, "can't call seekLoadFrame jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "release jni");
            this._release();
        } else {
            ARMLog.e(TAG, "can't call release jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    /**
     * 使能预览图功能
     */
    public boolean enablePreview() {
        // Returns false both when the native call does and when the library is unavailable, so a
        // caller cannot tell the two cases apart.
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "enablePreview jni");
            return this._enablePreview();
        } else {
            ARMLog.e(TAG, "can't call release jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return false;
        }
    }

    /**
     * 设置本地缓存路径
     *
     * @param path   本地磁盘路径
     */
    public void setCachePath(String path) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "setCachePath jni");
            this._setCachePath(path);
        } else {
            ARMLog.e(TAG, "can't call setCachePath jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    /**
     * 设置本地缓存大小
     *
     * @param sizeMB 本地缓存大小
     */
    public void setCacheSize(long sizeMB) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "setCacheSize jni");
            this._setCacheSize(sizeMB);
        } else {
            ARMLog.e(TAG, "can't call setCacheSize jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    /**
     * 设置播放地址
     *
     * @param url       视频地址
     * @param curPos    当前进度
     * @param videoWidth  设置返回视频宽度
     * @param videoHeight 设置返回视频高度
     */
    public void setDataSource(String url, String curPos, int videoWidth, int videoHeight) {
        // curPos is passed as a String here, although preload and seekLoadFrame take the position
        // as a long.
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "setDataSource jni");
            this._setDataSource(url, curPos, videoWidth, videoHeight);
        } else {
            ARMLog.e(TAG, "can't call preload jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    /**
     * 设置写真回调
     */
    public void setCallback(Callback callback) {
        // The Callback is passed to native code; no Java code here calls onSuccess or onFailure,
        // so results arrive only from the native side.
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "setCallback jni");
            this._setCallback(callback);
        } else {
            ARMLog.e(TAG, "can't call setCallback jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    /**
     * Native entry points; each is reached only through the guarded public method of the matching
     * name.
     */
    private native void _preload(long curPos);

    private native void _seekLoadFrame(long seekPos);

    private native void _release();

    /**
     * 使能预览图功能
     */
    private native boolean _enablePreview();

    /**
     * 设置本地缓存路径
     *
     * @param path   本地磁盘路径
     */
    private native void _setCachePath(String path);

    /**
     * 设置本地缓存大小
     *
     * @param sizeMB 本地缓存大小
     */
    private native void _setCacheSize(long sizeMB);

    /**
     * 设置播放地址
     *
     * @param url       视频地址
     * @param curPos    当前进度
     * @param videoWidth  设置返回视频宽度
     * @param videoHeight 设置返回视频高度
     */
    private native void _setDataSource(String url, String curPos, int videoWidth, int videoHeight);

    /**
     * 设置写真回调
     */
    private native void _setCallback(Callback callback);
}
