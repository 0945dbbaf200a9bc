package com.tencent.gcloud.msdk.api.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.account.MSDKAccountRet;
import com.tencent.gcloud.msdk.api.login.ui.MSDKBindUI;
import com.tencent.gcloud.msdk.core.MSDKPluginManager;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.core.login.TokenRefreshInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The login part of the core: calls the channels' login plug-ins, keeps the current login (also
 * across restarts) and the login a wake-up brought, and hands results to the login observer.
 */
public class MSDKLogin {
    public static final int METHOD_LOGIN = 111;
    public static final int METHOD_SWITCH_USER = 112;
    public static final int METHOD_BIND = 113;
    public static final int METHOD_AUTO_LOGIN = 114;
    public static final int METHOD_LOGOUT = 117;
    public static final int METHOD_WAKEUP = 119;
    public static final int RET_NO_LOGIN = 1001;
    public static final int RET_NOT_SUPPORTED = 7;
    public static final String SUB_CHANNEL_QR_CODE = "QRCode";

    private static final String PREFS = "msdk_login";
    private static final String KEY_LOGIN_RET = "login_ret";

    private static MSDKLoginObserver sObserver;
    private static MSDKLoginRet sLoginRet;
    private static MSDKLoginRet sWakeupLoginRet;
    private static final MSDKBindUI sBindUI = new MSDKBindUI();

    public static void setLoginObserver(MSDKLoginObserver observer) {
        sObserver = observer;
    }

    /**
     * The current login, or null when no one is logged in.
     */
    public static MSDKLoginRet getLoginRet() {
        return sLoginRet;
    }

    /**
     * Reads back the login kept by the last run.
     */
    public static synchronized void restore(Activity activity) {
        sWakeupLoginRet = null;
        sLoginRet = null;
        String saved = prefs(activity).getString(KEY_LOGIN_RET, null);
        if (saved != null) {
            try {
                sLoginRet = new MSDKLoginRet(saved);
            } catch (Exception e) {
                MSDKLog.e("saved login can't be read : " + e.getMessage());
            }
        }
        MSDKLog.d("login restored : " + sLoginRet);
    }

    /**
     * The bind screen; while it is open it gets the account results and the bind results (113).
     */
    public static MSDKBindUI getBindUI() {
        return sBindUI;
    }

    public static void login(final String channel, String permissions, String subChannel, String extraJson) {
        call(METHOD_LOGIN, channel, permissions, subChannel, extraJson);
    }

    /**
     * Binds the current login to an account of the channel (the channel's login plug-in with
     * method 113); the result reaches the bind screen or else the login observer.
     */
    public static void bind(final String channel, String permissions, String subChannel, String extraJson) {
        call(METHOD_BIND, channel, permissions, subChannel, extraJson);
    }

    private static void call(final int methodID, final String channel, String permissions, String subChannel, String extraJson) {
        final MSDKLoginParams params = new MSDKLoginParams();
        params.seqID = IT.createSequenceId();
        params.methodID = methodID;
        params.permissions = permissions;
        params.subChannel = subChannel;
        params.extraJson = extraJson;
        MSDKLog.d("[ " + params.seqID + " ] method " + methodID + " channel : " + channel + ", permissions : " + permissions
                + ", subChannel : " + subChannel + ", extraJson : " + extraJson);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LoginInterface plugin = MSDKPluginManager.getPlugin("Login", channel, LoginInterface.class, params.seqID);
                if (plugin == null) {
                    IT.onPluginRetCallback(101, new MSDKLoginRet(methodID, RET_NOT_SUPPORTED,
                            "no login for channel " + channel, -1, ""), params.seqID);
                    return;
                }
                if (SUB_CHANNEL_QR_CODE.equals(params.subChannel)) {
                    qrLogin(plugin, params);
                    return;
                }
                plugin.login(params);
            }
        });
    }

    /**
     * A login that asks for a QR code goes to the plug-in's qrLogin. No backend signs the request
     * here: the core signs its nonce and time (SHA-1) itself.
     */
    private static void qrLogin(LoginInterface plugin, MSDKLoginParams params) {
        String random = IT.createSequenceId().replace("-", "");
        long timestamp = System.currentTimeMillis() / 1000;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    ("noncestr=" + random + "&timestamp=" + timestamp).getBytes("UTF-8"));
            String sig = String.format("%040x", new BigInteger(1, digest));
            plugin.getClass().getMethod("qrLogin", String.class, String.class, String.class, long.class,
                    String.class, String.class).invoke(plugin, params.seqID, sig, random, timestamp, "", params.permissions);
        } catch (NoSuchMethodException e) {
            IT.onPluginRetCallback(101, new MSDKLoginRet(METHOD_LOGIN, RET_NOT_SUPPORTED,
                    "no QR-code login for this channel", -1, ""), params.seqID);
        } catch (Exception e) {
            MSDKLog.e("[ " + params.seqID + " ] qrLogin error : " + e);
            IT.onPluginRetCallback(101, new MSDKLoginRet(METHOD_LOGIN, 9999, "qrLogin error", -1, e.toString()), params.seqID);
        }
    }

    /**
     * Hands the login kept from before to the login observer, or RET_NO_LOGIN when there is none
     * or its channel's token is not refreshed automatically.
     */
    public static synchronized void autoLogin() {
        String seqID = IT.createSequenceId();
        MSDKLoginRet ret;
        if (sLoginRet == null) {
            ret = new MSDKLoginRet(METHOD_AUTO_LOGIN, RET_NO_LOGIN, "no login to resume", -1, "");
        } else if (!tokenRefreshes(sLoginRet.channel, seqID)) {
            ret = new MSDKLoginRet(METHOD_AUTO_LOGIN, RET_NO_LOGIN, "token auto refresh is off, login again", -1, "");
        } else {
            ret = new MSDKLoginRet(sLoginRet.toJSONObject());
            ret.methodNameID = METHOD_AUTO_LOGIN;
        }
        IT.onPluginRetCallback(101, ret, seqID);
    }

    private static boolean tokenRefreshes(String channel, String seqID) {
        Object plugin = MSDKPluginManager.getPlugin("Login", channel, LoginInterface.class, seqID);
        return !(plugin instanceof TokenRefreshInterface) || ((TokenRefreshInterface) plugin).isTokenAutoRefreshEnabled(seqID);
    }

    /**
     * Logs out of the given channel, or the current login's channel when none is given.
     */
    public static void logout(String channel, String subChannel, boolean cancelPendingRequests) {
        final MSDKBaseParams params = new MSDKBaseParams();
        params.seqID = IT.createSequenceId();
        final String logoutChannel = IT.isEmpty(channel) && sLoginRet != null ? sLoginRet.channel : channel;
        MSDKLog.d("[ " + params.seqID + " ] logout channel : " + logoutChannel + ", subChannel : " + subChannel
                + ", cancelPendingRequests : " + cancelPendingRequests);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LoginInterface plugin = MSDKPluginManager.getPlugin("Login", logoutChannel, LoginInterface.class, params.seqID);
                if (plugin == null) {
                    int retCode = IT.isEmpty(logoutChannel) ? 0 : RET_NOT_SUPPORTED;
                    IT.onPluginRetCallback(108, new MSDKRet(METHOD_LOGOUT, retCode), params.seqID);
                    return;
                }
                plugin.logout(params);
            }
        });
    }

    /**
     * With useLaunchUser, takes up the login a wake-up brought (it becomes the current login and
     * goes to the login observer); without, drops it and keeps the current login. False when
     * there is no such login.
     */
    public static synchronized boolean switchUser(boolean useLaunchUser, String extraJson) {
        MSDKLoginRet wakeup = sWakeupLoginRet;
        sWakeupLoginRet = null;
        MSDKLog.d("switchUser useLaunchUser : " + useLaunchUser + ", wake-up login : " + wakeup);
        if (!useLaunchUser) {
            return sLoginRet != null;
        }
        if (wakeup == null) {
            return false;
        }
        wakeup.methodNameID = METHOD_SWITCH_USER;
        notifyLogin(keep(wakeup));
        return true;
    }

    /**
     * The results of the login plug-ins and the wake-ups, by observer id (see IT.onPluginRetCallback).
     */
    public static synchronized void onPluginRet(int observerID, MSDKRet ret, String seqID) {
        switch (observerID) {
            case 109:
                notifyLogin(keep(toLoginRet((MSDKLoginPluginInfo) ret)));
                break;
            case 101:
                MSDKLoginRet loginRet = ret == null || ret instanceof MSDKLoginRet ? (MSDKLoginRet) ret : new MSDKLoginRet(ret.toJSONObject());
                if (loginRet != null && loginRet.methodNameID == METHOD_BIND && sBindUI.checkHandleInBindUI(loginRet, seqID)) {
                    break;
                }
                notifyLogin(loginRet);
                break;
            case 107:
                sWakeupLoginRet = toLoginRet((MSDKLoginPluginInfo) ret);
                sWakeupLoginRet.methodNameID = METHOD_WAKEUP;
                notifyBase(sWakeupLoginRet);
                break;
            case 108:
                if (ret != null && ret.retCode == 0) {
                    keep(null);
                }
                notifyBase(ret);
                break;
            default:
                notifyBase(ret);
        }
    }

    /**
     * Account results (registration status 1315, verify code 1311): to the bind screen while it is
     * open, else to the login observer's base notify.
     */
    public static synchronized void onAccountRet(MSDKAccountRet ret, String seqID) {
        if (!sBindUI.checkHandleAccountRetInBindUI(ret, seqID)) {
            notifyBase(ret);
        }
    }

    private static MSDKLoginRet toLoginRet(MSDKLoginPluginInfo info) {
        MSDKLoginRet ret = new MSDKLoginRet(info.methodNameID, info.retCode);
        ret.channel = info.channel;
        ret.channelID = info.channelID;
        ret.openID = info.channelOpenID;
        ret.channelInfo = info.pluginData;
        ret.extraJson = info.extraJson;
        try {
            JSONObject pluginData = new JSONObject(info.pluginData);
            ret.token = pluginData.optString("access_token", pluginData.optString("code"));
        } catch (Exception e) {
            MSDKLog.e("[ " + info.seqID + " ] plugin data has no token : " + e.getMessage());
        }
        return ret;
    }

    private static MSDKLoginRet keep(MSDKLoginRet ret) {
        sLoginRet = ret;
        Activity activity = MSDKPlatform.getActivity();
        if (activity != null) {
            SharedPreferences.Editor editor = prefs(activity).edit();
            if (ret == null) {
                editor.remove(KEY_LOGIN_RET);
            } else {
                editor.putString(KEY_LOGIN_RET, ret.toJSONObject().toString());
            }
            editor.apply();
        }
        return ret;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void notifyLogin(MSDKLoginRet ret) {
        if (sObserver == null) {
            MSDKLog.e("no login observer for " + ret);
            return;
        }
        sObserver.onLoginRetNotify(ret);
    }

    private static void notifyBase(MSDKRet ret) {
        if (sObserver == null) {
            MSDKLog.e("no login observer for " + ret);
            return;
        }
        sObserver.onBaseRetNotify(ret);
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
