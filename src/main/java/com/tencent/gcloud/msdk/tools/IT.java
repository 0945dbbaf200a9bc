package com.tencent.gcloud.msdk.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriend;
import com.tencent.gcloud.msdk.api.group.MSDKGroup;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executor;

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
     * and 202 query go to the friend observer; 301 group results to the group part.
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
            case 301:
                MSDKGroup.onPluginRet(ret, seqID);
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

    /**
     * The boolean under key in the JSON text; false when there is none or the text is no JSON.
     */
    public static boolean getJsonBoolean(String json, String key) {
        try {
            return new JSONObject(json).optBoolean(key);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Loads each non-empty path (a local file, or an http(s) URL) as a bitmap, under its path; a
     * path that gives no image maps to null. The map goes to onNotify, a failed download to
     * onResult. With a URL among the paths the loading runs off the main thread and the answer
     * comes on it; else it comes at once.
     */
    public static void queryBitmap(final MSDKInnerCallback<HashMap<String, Bitmap>> callback, final String... paths) {
        boolean remote = false;
        for (String path : paths) {
            remote |= path != null && (path.startsWith("http://") || path.startsWith("https://"));
        }
        final Handler main = new Handler(Looper.getMainLooper());
        final Executor answer = remote ? main::post : Runnable::run;
        Runnable query = () -> {
            final HashMap<String, Bitmap> bitmaps = new HashMap<>();
            for (String path : paths) {
                if (isEmpty(path) || bitmaps.containsKey(path)) {
                    continue;
                }
                if (!path.startsWith("http://") && !path.startsWith("https://")) {
                    bitmaps.put(path, BitmapFactory.decodeFile(path));
                    continue;
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        bitmaps.put(path, BitmapFactory.decodeStream(in));
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    MSDKLog.e("download image " + path + " error : " + e);
                    final MSDKRet ret = new MSDKRet(0, 11, -2, "download image error : " + path);
                    answer.execute(() -> callback.onResult(ret));
                    return;
                }
            }
            answer.execute(() -> callback.onNotify(bitmaps));
        };
        if (remote) {
            new Thread(query, "MSDKQueryBitmap").start();
        } else {
            query.run();
        }
    }

    /**
     * Writes the bitmap as a JPEG file named name*.jpg into the app's dir under the MSDK path.
     */
    public static File saveBitmapToLocal(Context context, Bitmap bitmap, String dir, String name, int quality) {
        try {
            File folder = new File(new FileUtils().filePathForMSDK(false), dir);
            folder.mkdirs();
            File file = File.createTempFile(name, ".jpg", folder);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            return file;
        } catch (IOException e) {
            MSDKLog.e("save bitmap error : " + e.getMessage());
            return null;
        }
    }

    /**
     * A copy of the bitmap, scaled down until it is at most maxBytes as a JPEG.
     */
    public static Bitmap imageCompress(Bitmap bitmap, int maxBytes) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 85, out);
            if (out.size() <= maxBytes || result.getWidth() <= 1 || result.getHeight() <= 1) {
                return result;
            }
            double scale = Math.min(0.9, Math.sqrt((double) maxBytes / out.size()));
            Bitmap smaller = Bitmap.createScaledBitmap(result, Math.max(1, (int) (result.getWidth() * scale)),
                    Math.max(1, (int) (result.getHeight() * scale)), true);
            result.recycle();
            result = smaller;
        }
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The key's value in the JSON text, "" when it has none.
     */
    public static String getJsonString(String json, String key) {
        try {
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The key's value in the JSON text, 0 when it has none.
     */
    public static int getJsonInt(String json, String key) {
        try {
            return new JSONObject(json).optInt(key, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The URL with key=value added to its query; unchanged when the value is empty.
     */
    public static String addQueryParameter(String url, String key, String value) {
        if (isEmpty(value)) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    public static String getRetMsg(int retCode) {
        switch (retCode) {
            case 0: return "success";
            case 2: return "user cancelled";
            case 7: return "not supported";
            case 11: return "invalid argument";
            case 15: return "app not installed";
            case 16: return "app version too old";
            case 17: return "not initialized";
            case 26: return "user denied";
            case 1001: return "no login";
            default: return "error " + retCode;
        }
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
