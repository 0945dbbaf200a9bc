package com.tencent.gcloud.msdk.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriend;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;

import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK's tools: results of the plug-ins, assets/MSDKConfig.ini, sequence ids, reports.
 */
public class IT {
    private static final String CONFIG_FILE = "MSDKConfig.ini";
    private static Properties sConfig;

    /**
     * Hands a plug-in's result on by observer id: 101 login result, 102 deep-link wake-up, 107
     * channel wake-up, 108 logout, 109 channel token (login) go to the login part; 201 deliver
     * and 202 query go to the friend observer.
     */
    public static void onPluginRetCallback(int observerID, MSDKRet ret, String seqID) {
        MSDKLog.d("[ " + seqID + " ] onPluginRetCallback, observerID : " + observerID + ", ret : " + ret);
        switch (observerID) {
            case 101:
            case 102:
            case 107:
            case 108:
            case 109:
                MSDKLogin.onPluginRet(observerID, ret, seqID);
                break;
            case 201:
            case 202:
                MSDKFriend.onPluginRet(observerID, ret, seqID);
                break;
            default:
                MSDKLog.e("[ " + seqID + " ] no observer for observerID : " + observerID);
        }
    }

    private static synchronized Properties config() {
        if (sConfig == null) {
            Properties properties = new Properties();
            Context context = MSDKPlatform.getActivity();
            if (context == null) {
                MSDKLog.e("read " + CONFIG_FILE + " before MSDKPlatform.initialize()");
                return properties;
            }
            try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
                properties.load(in);
            } catch (Exception e) {
                MSDKLog.e("read assets/" + CONFIG_FILE + " error : " + e.getMessage());
            }
            sConfig = properties;
        }
        return sConfig;
    }

    public static String getConfig(String key, String defVal) {
        String value = config().getProperty(key);
        return value == null ? defVal : value.trim();
    }

    public static int getConfig(String key, int defVal) {
        try {
            return Integer.parseInt(getConfig(key, String.valueOf(defVal)));
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static long getConfig(String key, long defVal) {
        try {
            return Long.parseLong(getConfig(key, String.valueOf(defVal)));
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static boolean getConfig(String key, boolean defVal) {
        String value = getConfig(key, "");
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return false;
        }
        return defVal;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNonEmpty(String str) {
        return !isEmpty(str);
    }

    public static String createSequenceId() {
        return UUID.randomUUID().toString();
    }

    public static String bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (Exception e) {
                    MSDKLog.e("bundleToJson " + key + " error : " + e.getMessage());
                }
            }
        }
        return json.toString();
    }

    /**
     * There is no report server here: the plug-in's report goes to the log.
     */
    public static void reportPlugin(String msdkVersion, String channel, String sdkVersion, String seqID, String extra) {
        MSDKLog.d("[ " + seqID + " ] report plugin " + channel + " " + sdkVersion + " on MSDK " + msdkVersion
                + (extra == null ? "" : ", extra : " + extra));
    }

    public static void reportLog(String type, String seqID, String json) {
        MSDKLog.d("[ " + seqID + " ] report " + type + " : " + json);
    }

    /**
     * Starts the game activity (meta-data MSDK_GAME_ACTIVITY_CLASS_NAME, else the launcher) with
     * the extras of the given Intent, and closes the given activity.
     */
    public static void goBackToMainActivity(Activity activity, Intent intent) {
        String className = Meta.readFromAppLN(activity, "MSDK_GAME_ACTIVITY_CLASS_NAME", "");
        Intent game = isNonEmpty(className) ? new Intent().setClassName(activity, className)
                : activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (game == null) {
            MSDKLog.e("no game activity to go back to");
        } else {
            if (intent != null && intent.getExtras() != null) {
                game.putExtras(intent.getExtras());
            }
            game.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(game);
        }
        activity.finish();
    }

    public static class Meta {
        /**
         * A meta-data value of the application from the manifest.
         */
        public static String readFromAppLN(Context context, String key, String defVal) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.get(key) != null) {
                    return String.valueOf(info.metaData.get(key));
                }
            } catch (PackageManager.NameNotFoundException e) {
                MSDKLog.e("read meta-data " + key + " error : " + e.getMessage());
            }
            return defVal;
        }
    }
}
