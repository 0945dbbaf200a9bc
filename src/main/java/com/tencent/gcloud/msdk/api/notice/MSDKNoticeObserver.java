package com.tencent.gcloud.msdk.api.notice;

/**
 * The game's observer of loaded notices.
 */
public interface MSDKNoticeObserver {
    void onLoadNoticeData(MSDKNoticeRet ret);
}
