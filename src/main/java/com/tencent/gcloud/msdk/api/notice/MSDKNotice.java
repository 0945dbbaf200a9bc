package com.tencent.gcloud.msdk.api.notice;

import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * The notice part of the core: the game's notice observer. Loading notices from the backend comes
 * with the notice issue.
 */
public class MSDKNotice {
    private static MSDKNoticeObserver sObserver;

    public static void setNoticeObserver(MSDKNoticeObserver observer) {
        sObserver = observer;
    }

    public static MSDKNoticeObserver getNoticeObserver() {
        return sObserver;
    }

    public static void loadNoticeData(String noticeGroup, String language, int region, String partition, String extraJson) {
        MSDKLog.e("loadNoticeData " + noticeGroup + " : no notice backend in this build");
    }
}
