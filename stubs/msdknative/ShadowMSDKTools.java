/*
 * Stand-in for the SDK core's native library behind MSDKTools: a Robolectric shadow. The open id
 * comes from the core's current login, installed apps from the package manager, a deep link is a
 * view Intent. The Prajna report (the game's JSON with the login's channel and open id) and the
 * short URLs go to the platform's backend (MSDKBackend, here the backend stand-in); the Prajna page
 * is the backend's, opened in the app's web view; a short URL reaches the tools observer.
 */
package msdknative;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.api.tools.MSDKToolsObserver;
import com.tencent.gcloud.msdk.api.tools.MSDKToolsRet;
import com.tencent.gcloud.msdk.api.webview.MSDKWebView;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.tencent.gcloud.msdk.core.MSDKBackend;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MSDKTools.class)
public class ShadowMSDKTools {
    private static MSDKToolsObserver sObserver;

    @Implementation
    protected static void setToolsObserver(MSDKToolsObserver observer) {
        sObserver = observer;
    }

    /** The current login's open id when it is of this channel, else "". */
    @Implementation
    protected static String getLoginChannelOpenID(String channel) {
        MSDKLoginRet login = MSDKLogin.getLoginRet();
        return login != null && login.channel != null && login.channel.equals(channel) && login.openID != null ? login.openID : "";
    }

    /** Sends the report to the backend: false when param is empty or not a JSON object. */
    @Implementation
    protected static boolean reportPrajna(String param) {
        JSONObject report = prajna(param);
        if (report == null) {
            return false;
        }
        MSDKBackend.post("/tools/prajna", report, IT.createSequenceId(), answer -> MSDKLog.d("Prajna report answer : " + answer));
        return true;
    }

    /** Opens the backend's Prajna page for the report in the app's web view. */
    @Implementation
    protected static boolean openPrajnaWebView(String param) {
        JSONObject report = prajna(param);
        if (report == null || MSDKPlatform.getActivityCur() == null) {
            return false;
        }
        MSDKWebView.openUrl(IT.getConfig("MSDK_BACKEND_URL", "") + "/tools/prajna/page?report=" + Uri.encode(report.toString()),
                MSDKWebViewReqInfo.WEBVIEW_SCREEN_DEFAULT, false, false, "", false);
        return true;
    }

    /** The game's report with the current login's channel and open id; null when it isn't JSON. */
    private static JSONObject prajna(String param) {
        if (IT.isEmpty(param)) {
            return null;
        }
        try {
            MSDKLoginRet login = MSDKLogin.getLoginRet();
            return new JSONObject(param).put("channel", login == null ? "" : login.channel)
                    .put("openID", login == null ? "" : login.openID);
        } catch (JSONException e) {
            MSDKLog.e("Prajna param " + param + " : " + e.getMessage());
            return null;
        }
    }

    @Implementation
    protected static void openDeepLink(String url) {
        Activity activity = MSDKPlatform.getActivityCur();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException | NullPointerException e) {
            MSDKLog.e("openDeepLink " + url + " : " + e);
        }
    }

    @Implementation
    protected static boolean isAppInstalled(String packageName) {
        try {
            MSDKPlatform.getActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    /** Asks the backend for a short URL; its answer goes to the tools observer. */
    @Implementation
    protected static boolean convertShortUrl(String url, String extra) {
        final MSDKToolsObserver observer = sObserver;
        if (IT.isEmpty(url) || observer == null) {
            return false;
        }
        try {
            JSONObject request = new JSONObject().put("url", url).put("extraJson", extra);
            MSDKBackend.post("/tools/shortUrl", request, IT.createSequenceId(), answer -> observer.onToolsRetNotify(new MSDKToolsRet(answer)));
            return true;
        } catch (JSONException e) {
            MSDKLog.e("convertShortUrl " + url + " : " + e.getMessage());
            return false;
        }
    }
}
