/*
 * Stand-in for the WeChat SDK's API object (obfuscated name g.c, members as the code calls them).
 * WeChat is a sign-in service that is not rebuilt here. A request becomes an Intent to the WeChat
 * app (package com.tencent.mm) with the request in its extras, the app id and the caller's package;
 * the WeChat app answers with an Intent to <package>.wxapi.WXEntryActivity whose extras
 * handleIntent turns into the response or request object for the handler. "Installed" and the
 * supported API level (the app's version code) come from the package manager. A chat room that
 * the WeChat app answers as created or joined (errcode 0) is made known to the platform's backend
 * stand-in, as WeChat's side would tell the real backend.
 */
package com.tencent.a.a.g;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import standin.backend.BackendServer;

public class c {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_REQUEST = "com.tencent.mm.action.SDK_REQUEST";
    public static final String KEY_TYPE = "_wxapi_command_type";
    public static final String KEY_APP_ID = "_wxapi_appid";
    public static final String KEY_PACKAGE = "_wxapi_package";
    public static final int TYPE_AUTH = 1;
    public static final int TYPE_SEND_MESSAGE = 2;
    public static final int TYPE_GET_MESSAGE = 3;
    public static final int TYPE_SHOW_MESSAGE = 4;
    public static final int TYPE_LAUNCH_MINI_PROGRAM = 5;
    public static final int TYPE_OPEN_BUSINESS_VIEW = 6;
    public static final int TYPE_CREATE_CHATROOM = 7;
    public static final int TYPE_JOIN_CHATROOM = 8;

    private final Context context;
    private final String appId;
    /** The chat-room requests sent and not yet answered, by command. */
    private final Map<Integer, Bundle> pendingRooms = new HashMap<>();

    c(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /** registerApp: this API answers for its own app id only. */
    public boolean a(String appId) {
        return appId != null && !appId.isEmpty() && appId.equals(this.appId);
    }

    /** isWXAppInstalled */
    public boolean a() {
        return packageInfo() != null;
    }

    /** getWXAppSupportAPI */
    public int b() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** sendReq */
    public boolean a(com.tencent.a.a.c.a req) {
        if (req == null || !a()) {
            return false;
        }
        Bundle extras = new Bundle();
        req.toBundle(extras);
        extras.putString(KEY_APP_ID, appId);
        extras.putString(KEY_PACKAGE, context.getPackageName());
        Intent intent = new Intent(ACTION_REQUEST);
        intent.setPackage(WECHAT_PACKAGE);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (req.type() == TYPE_CREATE_CHATROOM || req.type() == TYPE_JOIN_CHATROOM) {
            pendingRooms.put(req.type(), extras);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** handleIntent: false when the Intent carries nothing from WeChat. */
    public boolean a(Intent intent, d handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || handler == null || !extras.containsKey(KEY_TYPE)) {
            return false;
        }
        switch (extras.getInt(KEY_TYPE)) {
            case TYPE_AUTH:
                return respond(new com.tencent.a.a.e.c.b(), extras, handler);
            case TYPE_SEND_MESSAGE:
            case TYPE_LAUNCH_MINI_PROGRAM:
            case TYPE_OPEN_BUSINESS_VIEW:
                return respond(new com.tencent.a.a.c.b(), extras, handler);
            case TYPE_CREATE_CHATROOM:
            case TYPE_JOIN_CHATROOM:
                Bundle room = pendingRooms.remove(extras.getInt(KEY_TYPE));
                if (room != null && extras.getInt("_wxapi_baseresp_errcode") == 0) {
                    boolean create = extras.getInt(KEY_TYPE) == TYPE_CREATE_CHATROOM;
                    BackendServer.weChatRoom(room.getString(create ? "_wxapi_create_chatroom_group_id" : "_wxapi_join_chatroom_group_id"),
                            room.getString("_wxapi_create_chatroom_chatroom_name"), room.getString("_wxapi_basereq_openid"));
                }
                return respond(new com.tencent.a.a.c.b(), extras, handler);
            case TYPE_GET_MESSAGE:
                return request(new com.tencent.a.a.e.b.a(), extras, handler);
            case TYPE_SHOW_MESSAGE:
                return request(new com.tencent.a.a.e.e.a(), extras, handler);
            default:
                return false;
        }
    }

    private static boolean respond(com.tencent.a.a.c.b resp, Bundle extras, d handler) {
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }

    private static boolean request(com.tencent.a.a.c.a req, Bundle extras, d handler) {
        req.fromBundle(extras);
        handler.onReq(req);
        return true;
    }
}
