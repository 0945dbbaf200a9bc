/*
 * Stand-in for the SDK core's native library behind MSDKTools: a Robolectric shadow. The open id
 * comes from the core's current login, installed apps from the package manager, a deep link is a
 * view Intent; the Prajna report is logged, its web view and the short-URL service are not here
 * (false).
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
import com.tencent.gcloud.msdk.tools.MSDKLog;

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

    @Implementation
    protected static boolean reportPrajna(String param) {
        MSDKLog.d("report Prajna : " + param);
        return true;
    }

    @Implementation
    protected static boolean openPrajnaWebView(String param) {
        return false;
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

    @Implementation
    protected static boolean convertShortUrl(String url, String obj) {
        return false;
    }
}
