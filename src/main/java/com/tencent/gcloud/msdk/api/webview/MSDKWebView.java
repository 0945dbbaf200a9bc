/*
 * Checks for a current activity and a non-empty URL, optionally rebuilds the URL's query, and then
 * starts an activity. For isBrowser that is an implicit VIEW intent; otherwise it is
 * MSDKWebViewActivity, with the screen type and full-screen flag as extras. A missing activity or
 * URL, or no app to take the intent, only logs an error; the caller gets no result either way.
 */
package com.tencent.gcloud.msdk.api.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * Opens a URL in the browser, or in the app's own web view (MSDKWebViewActivity).
 */
public class MSDKWebView {
    /**
     * @param screenType     MSDKWebViewReqInfo.WEBVIEW_SCREEN_*
     * @param isUseURLEncode the query values are encoded again, so that raw text in them stays one value
     */
    public static void openUrl(String url, int screenType, boolean isFullScreen, boolean isUseURLEncode,
                               String extraJson, boolean isBrowser) {
        MSDKLog.d("openUrl " + url + ", screenType : " + screenType + ", isFullScreen : " + isFullScreen
                + ", isUseURLEncode : " + isUseURLEncode + ", extraJson : " + extraJson + ", isBrowser : " + isBrowser);
        Activity activity = MSDKPlatform.getActivityCur();
        if (activity == null || IT.isEmpty(url)) {
            MSDKLog.e("openUrl needs a URL and MSDKPlatform.initialize() first");
            return;
        }
        Uri uri = Uri.parse(url);
        // getQueryParameters gives decoded values and appendQueryParameter encodes them again, so
        // a raw a=x y comes out as a=x%20y; every value of a repeated name is kept.
        if (isUseURLEncode) {
            // The query is cleared first, or the appended parameters would come after a second
            // copy of the original ones.
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
            uri = builder.build();
        }
        // For isBrowser the system resolves the intent to a viewer; otherwise an explicit intent
        // reaches MSDKWebViewActivity, which reads the URL from the intent's data.
        Intent intent = isBrowser ? new Intent(Intent.ACTION_VIEW, uri)
                : new Intent(activity, MSDKWebViewActivity.class).setData(uri)
                .putExtra(MSDKWebViewActivity.EXTRA_SCREEN_TYPE, screenType)
                .putExtra(MSDKWebViewActivity.EXTRA_FULL_SCREEN, isFullScreen);
        // An intent with no matching activity throws ActivityNotFoundException; it is caught so
        // the game keeps running and only a log line remains.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MSDKLog.e("openUrl no activity for " + uri + " : " + e.getMessage());
        }
    }
}
