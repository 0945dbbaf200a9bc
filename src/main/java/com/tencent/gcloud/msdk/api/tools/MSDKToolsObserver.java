package com.tencent.gcloud.msdk.api.tools;

/**
 * The game's observer of the tools, handed to the native core (MSDKTools.setToolsObserver).
 */
public interface MSDKToolsObserver {
}
