/*
 * Builds a JSON request from the notice query and posts it to the backend path /notice/load under
 * a new sequence id. The answer is wrapped in an MSDKNoticeRet tagged with method 411. The
 * observer is read when the answer arrives, not when the request is sent, so an observer set after
 * loadNoticeData still gets the result; with none set, the result is only logged.
 */
package com.tencent.gcloud.msdk.api.notice;

import com.tencent.gcloud.msdk.core.MSDKBackend;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notice part of the core: loads the notices of a group, language and region from the
 * backend and hands them to the game's notice observer.
 */
public class MSDKNotice {
    public static final int METHOD_LOAD_NOTICE_DATA = 411;

    private static MSDKNoticeObserver sObserver;

    public static void setNoticeObserver(MSDKNoticeObserver observer) {
        sObserver = observer;
    }

    public static void loadNoticeData(String noticeGroup, String language, int region, String partition, String extraJson) {
        // The sequence id tags each log line of this request, both here and inside
        // MSDKBackend.post.
        final String seqID = IT.createSequenceId();
        JSONObject request = new JSONObject();
        try {
            request.put("noticeGroup", noticeGroup).put("language", language).put("region", region)
                    .put("partition", partition).put("extraJson", extraJson);
        } catch (JSONException e) {
            // The request is still posted after a failed put, carrying only the fields set before
            // the failure.
            MSDKLog.e("[ " + seqID + " ] loadNoticeData json error : " + e.getMessage());
        }
        MSDKBackend.post("/notice/load", request, seqID, new MSDKBackend.Callback() {
            @Override
            public void onAnswer(JSONObject answer) {
                MSDKNoticeRet ret = new MSDKNoticeRet(answer);
                ret.methodNameID = METHOD_LOAD_NOTICE_DATA;
                // Checked on each answer, since the observer can be set or replaced between the
                // call and the answer.
                if (sObserver == null) {
                    MSDKLog.e("[ " + seqID + " ] no notice observer for " + ret);
                    return;
                }
                sObserver.onLoadNoticeData(ret);
            }
        });
    }
}
