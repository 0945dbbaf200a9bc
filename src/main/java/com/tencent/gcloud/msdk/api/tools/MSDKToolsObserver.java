package com.tencent.gcloud.msdk.api.tools;

/**
 * The game's observer of the tools, handed to the native core (MSDKTools.setToolsObserver).
 */
public interface MSDKToolsObserver {
    /** The answer to convertShortUrl: retCode 0 and the short url, or the backend's error. */
    void onToolsRetNotify(MSDKToolsRet ret);
}
