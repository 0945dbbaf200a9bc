/*
 * Loads the player's native libraries at most once per process and exposes two flags that each JNI
 * wrapper checks before calling into native code. loadLibrariesOnce uses either the caller's
 * loader or the default loader, which wraps System.loadLibrary. When the default loader hits an
 * error, it records the failure and forwards the stack trace to any registered error callback.
 */
package com.tencent.edu.arm.player;

import android.util.Log;

import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.misc.HttpsBlacklist;

/**
 * ARM 库加载
 */
public class ARMLibLoaderMgr {
    private static final String TAG = "ARMLibLoaderMgr";
    /**
     * Must be set before loadLibrariesOnce runs in order to receive load errors.
     */
    private static IOnLoadLibError sOnLoadLibError;
    /**
     * Starts true, and only the default loader sets it to false; no code sets it back to true, so
     * one failure marks the whole load as failed.
     */
    private static boolean sLoadLibSuccess = true;
    /**
     * volatile, so loadSo, which reads without the lock, sees the value written inside the
     * synchronized block.
     */
    private static volatile boolean sIsLibLoaded = false;

    /**
     * Reports whether loading was attempted, not whether it succeeded, which is why callers also
     * check loadSoSuccess.
     */
    public static boolean loadSo() {
        return sIsLibLoaded;
    }

    public static boolean loadSoSuccess() {
        return sLoadLibSuccess;
    }

    public interface IOnLoadLibError {
        void loadSoError(String message);
    }

    public static void setLoadSoException(IOnLoadLibError onLoadLibError) {
        sOnLoadLibError = onLoadLibError;
    }

    public static void loadLibrariesOnce(ARMLibLoader libLoader) {
        ARMLog.i(TAG, "ARMPLAYER_AAR_VERSION:%s", "4.7.3-video-preload-play-SNAPSHOT");
        // The class lock makes concurrent first callers load only once, in a fixed order. If a
        // custom loader throws, the exception propagates, the flag stays false and the next call
        // tries again.
        synchronized (ARMLibLoaderMgr.class) {
            if (!sIsLibLoaded) {
                ARMLibLoader finalLibLoader = libLoader == null ? sLocalLibLoader : libLoader;
                finalLibLoader.loadLibrary("marsxlog");
                finalLibLoader.loadLibrary("crypto.1.1");
                finalLibLoader.loadLibrary("ssl.1.1");
                finalLibLoader.loadLibrary("curl");
                finalLibLoader.loadLibrary("armffmpeg");
                finalLibLoader.loadLibrary("armplayer");
                // Set even when the default loader swallowed a failure, so a failed attempt is
                // never retried.
                sIsLibLoaded = true;
                ARMLog.i(TAG, "ARMPLAYER_AAR_VERSION 1111 :%s", "4.7.3-video-preload-play-SNAPSHOT");
            }
        }
        ARMLog.i(TAG, "ARMPLAYER_AAR_VERSION:%s loadLibSuccess:%s name:%s", "4.7.3-video-preload-play-SNAPSHOT", sLoadLibSuccess, HttpsBlacklist.getMachineName());
    }

    /**
     * 默认加载加载实现
     */
    private static final ARMLibLoader sLocalLibLoader = new ARMLibLoader() {
        @Override
        public void loadLibrary(String libName) {
            try {
                // Catching Throwable also covers UnsatisfiedLinkError, so the loop goes on to the
                // next library after a failure.
                System.loadLibrary(libName);
            } catch (Throwable e) {
                sLoadLibSuccess = false;
                String errString = Log.getStackTraceString(e);
                ARMLog.e(TAG, errString);
                if (sOnLoadLibError != null) {
                    sOnLoadLibError.loadSoError(errString);
                }
            }
        }
    };
}
