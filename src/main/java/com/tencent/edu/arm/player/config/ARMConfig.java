/*
 * Holds player settings in two layers: process-wide static slots for the application context, an
 * IIPOverHttpDNSProvider and a CacheKeyGenerator, set and read through static accessors, and
 * per-instance flags and values with plain getters and setters. The class only stores these values
 * and applies none of them.
 */
package com.tencent.edu.arm.player.config;

import android.content.Context;

import com.tencent.edu.arm.player.network.IIPOverHttpDNSProvider;
import com.tencent.edu.arm.player.proxy.CacheKeyGenerator;

public class ARMConfig {

    /**
     * Static, so one value serves every instance and every caller; each static getter returns null
     * until its setter has run.
     */
    private static Context sAppContext;
    private static IIPOverHttpDNSProvider sIPOverHttpDNSProvider;
    private static CacheKeyGenerator sCacheKeyGenerator;

    public static Context getAppContext() {
        return sAppContext;
    }

    public static CacheKeyGenerator getCacheKeyGenerator() {
        return sCacheKeyGenerator;
    }

    public static IIPOverHttpDNSProvider getIIPOverHttpDNSProvider() {
        return sIPOverHttpDNSProvider;
    }

    /**
     * Stores the context as given; whatever is passed stays referenced by this static field until
     * replaced.
     */
    public static void setAppContext(Context context) {
        sAppContext = context;
    }

    public static void setCacheKeyGenerator(CacheKeyGenerator generator) {
        sCacheKeyGenerator = generator;
    }

    public static void setIPOverHttpDNSProvider(IIPOverHttpDNSProvider provider) {
        sIPOverHttpDNSProvider = provider;
    }

    /**
     * Instance options start at the Java defaults (null, 0, false) except the two flags set to
     * true below.
     */
    private String pixelFormat;
    private int player;
    private boolean usingMediaCodec;
    private boolean usingMediaCodecAutoRotate;
    // media codec 是否处理分辨率变化
    private boolean mediaCodecHandleResolutionChange;
    private boolean usingOpenSLES;
    private boolean usingMediaDataSource;
    /**
     * On by default, so a caller must call enableDnsCacheClear(false) to turn it off;
     * dnsCacheClear() reads it.
     */
    private boolean enableDnsCacheClear = true;
    /**
     * Also defaults to true; enableLoopFilter writes it and loopFilter() reads it.
     */
    private boolean enableLoopFilter = true;
    private boolean enableDetachedSurfaceTextureView;

    public boolean dnsCacheClear() {
        return enableDnsCacheClear;
    }

    public void enableDnsCacheClear(boolean enable) {
        enableDnsCacheClear = enable;
    }

    public void enableLoopFilter(boolean enable) {
        enableLoopFilter = enable;
    }

    public boolean loopFilter() {
        return enableLoopFilter;
    }

    public String getPixelFormat() {
        return pixelFormat;
    }

    /**
     * Returns whatever int was last set; no range is checked here.
     */
    public int getPlayer() {
        return player;
    }

    public boolean getUsingMediaCodec() {
        return usingMediaCodec;
    }

    public boolean getUsingMediaCodecAutoRotate() {
        return usingMediaCodecAutoRotate;
    }

    public boolean getMediaCodecHandleResolutionChange() {
        return mediaCodecHandleResolutionChange;
    }

    public boolean getUsingOpenSLES() {
        return usingOpenSLES;
    }

    public boolean getUsingMediaDataSource() {
        return usingMediaDataSource;
    }

    public boolean getEnableDetachedSurfaceTextureView() {
        return enableDetachedSurfaceTextureView;
    }


    public void setPixelFormat(String pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public void setPlayer(int player) {
        this.player = player;
    }

    public void setUsingMediaCodec(boolean usingMediaCodec) {
        this.usingMediaCodec = usingMediaCodec;
    }

    public void setUsingMediaCodecAutoRotate(boolean usingMediaCodecAutoRotate) {
        this.usingMediaCodecAutoRotate = usingMediaCodecAutoRotate;
    }

    public void setMediaCodecHandleResolutionChange(boolean mediaCodecHandleResolutionChange) {
        this.mediaCodecHandleResolutionChange = mediaCodecHandleResolutionChange;
    }

    public void setUsingOpenSLES(boolean usingOpenSLES) {
        this.usingOpenSLES = usingOpenSLES;
    }

    public void setUsingMediaDataSource(boolean usingMediaDataSource) {
        this.usingMediaDataSource = usingMediaDataSource;
    }

    public void setEnableDetachedSurfaceTextureView(boolean enableDetachedSurfaceTextureView) {
        this.enableDetachedSurfaceTextureView = enableDetachedSurfaceTextureView;
    }

}
