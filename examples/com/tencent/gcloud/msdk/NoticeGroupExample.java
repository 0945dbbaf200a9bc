/*
 * Loads notices and runs group calls through the game's adapter and the group API against a local
 * backend opened on the port of the MSDK_BACKEND_URL config value, and the group observer prints
 * each result. It first loads notices on the Cocos2dx GL thread, then logs in on the "QQ" channel
 * by handing the login activity a result intent. Each group call is then made with good arguments,
 * in cases the backend refuses, and with a null union id; weChat repeats this for "WeChat" by
 * building the replies of that app. Later calls depend on backend state left by earlier ones, such
 * as a created or bound group, so the order matters. settle() runs after each batch so queued
 * callbacks have run before the next step.
 */
package com.tencent.gcloud.msdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.a.a.g.c;
import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.group.MSDKGroup;
import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKGroupMessage;
import com.tencent.gcloud.msdk.api.group.MSDKGroupRet;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;
import com.tencent.gcloud.msdk.tools.IT;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MsdkAdapter;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;

import standin.backend.BackendServer;

/**
 * Does the game's part for notices and groups against the backend stand-in (started at the port
 * of MSDK_BACKEND_URL): notices asked from JavaScript, then each group call through QQ and WeChat
 * with good arguments and with a missing union id; the game's group observer prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeGroupExample {

    /** Lets the backend answer and the main and GL threads run what they were handed. */
    static void settle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep followed by idling the main looper give the backend about
        // half a second to answer, and run on this thread whatever it posted to the main looper
        // meanwhile.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Queues a countdown on the GL thread and blocks until it runs, so work queued there ahead
        // of it, such as notice replies handed back to JavaScript, has been reached; await has no
        // timeout, so a GL thread that never runs it hangs the caller.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(drained::countDown);
        drained.await();
    }

    static void step(String title) {
        System.out.println("\n==== " + title);
    }

    /**
     * Every call builds a fresh union with the same role fields, so changing one instance (weChat
     * edits nickName) leaves the others unchanged. Only the unionID varies, and passing null gives
     * the missing-id cases.
     */
    static MSDKUnionInfo union(String unionID) {
        MSDKUnionInfo union = new MSDKUnionInfo();
        union.unionID = unionID;
        union.unionName = "Night Owls";
        union.zoneID = "1";
        union.roleID = "r100";
        union.roleName = "Archer";
        union.leaderID = "LEADER1";
        union.leaderRoleID = "r1";
        union.nickName = "owl";
        return union;
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so SDK logs appear among the printed steps.
        ShadowLog.stream = System.out;
        // setup() takes the game activity through create, start and resume, so it exists before
        // login starts an activity from it.
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        // Only the port of the configured URL is used. With no config value, the empty URI has no
        // port and getPort returns -1.
        int port = URI.create(IT.getConfig("MSDK_BACKEND_URL", "")).getPort();
        // The backend is closed when this block ends, and that is what makes the last notice load
        // run with no server.
        try (BackendServer backend = new BackendServer(port)) {
            step("notices from JavaScript: login/en/1, shop/en/2, login/zh/1, and news/fr/3 (no match)");
            // LoadNoticeData is posted to the GL thread, where JavaScript calls it, and settle
            // follows each call so its reply prints before the next request.
            Cocos2dxHelper.runOnGLThread(() -> MsdkAdapter.LoadNoticeData("login", "en", 1, "", ""));
            settle();
            Cocos2dxHelper.runOnGLThread(() -> MsdkAdapter.LoadNoticeData("shop", "en", 2, "p1", "{}"));
            settle();
            Cocos2dxHelper.runOnGLThread(() -> MsdkAdapter.LoadNoticeData("login", "zh", 1, "", ""));
            settle();
            Cocos2dxHelper.runOnGLThread(() -> MsdkAdapter.LoadNoticeData("news", "fr", 3, "", ""));
            settle();

            step("log in with QQ");
            MsdkAdapter.login("QQ", "", "", "");
            // Takes the intent that login started for a result; receiveResult then delivers the
            // reply extras to the activity as if the login app had answered.
            Intent request = shadowOf(app.get()).getNextStartedActivityForResult().intent;
            Intent reply = new Intent().putExtra("openid", "QQOPENID1").putExtra("access_token", "T1")
                    .putExtra("pay_token", "P1").putExtra("expires_in", "7776000");
            shadowOf(app.get()).receiveResult(request, Activity.RESULT_OK, reply);
            settle();

            // Set after login, so only group calls reach this observer.
            MSDKGroup.setGroupObserver(ret -> System.out.println("[game] group result " + ret));
            MSDKGroupInfo other = new MSDKGroupInfo();
            other.groupID = "QQ-889900";
            other.groupName = "Owls chat";
            MSDKGroupMessage message = new MSDKGroupMessage();
            message.title = "Raid";
            message.content = "Raid at 20:00";
            for (String channel : new String[] {"QQ"}) {
                step(channel + ": state, create, state, send, relation, list, unbind, remind, bind, join two");
                MSDKUnionInfo union = union("U1");
                MSDKGroup.getGroupState(union, channel, "");
                // settle after create lets the backend finish creating the group, so the next
                // getGroupState can see it.
                MSDKGroup.createGroup(union, channel, "");
                settle();
                MSDKGroup.getGroupState(union, channel, "");
                MSDKGroup.sendGroupMessage(union, message, channel, "");
                MSDKGroupInfo created = new MSDKGroupInfo();
                // A char plus a String concatenates as text rather than adding numbers: "QQ" gives
                // 'Q' + "G1" = "QG1".
                created.groupID = channel.charAt(0) + "G1";
                MSDKGroup.getGroupRelation(union, created, channel, "");
                MSDKGroup.getGroupList(channel, "");
                MSDKGroup.unbindGroup(union, channel, "");
                MSDKGroup.remindToBindGroup(union, channel, "");
                MSDKGroup.bindGroup(union, other, channel, "");
                // A second union, U2, joins both the other group and the one created above, so the
                // backend sees a member that is not the group's owner.
                MSDKGroup.joinGroup(union("U2"), other, channel, "");
                MSDKGroup.joinGroup(union("U2"), created, channel, "");
                settle();

                step(channel + ": refused by the backend: create for a bound union, join an unknown group");
                MSDKGroup.createGroup(union, channel, "");
                MSDKGroupInfo unknown = new MSDKGroupInfo();
                unknown.groupID = "nothing";
                MSDKGroup.joinGroup(union, unknown, channel, "");
                settle();

                step(channel + ": each call with a missing union id");
                // union(null) keeps every other field, so the null id is the only thing that
                // differs from the good calls.
                MSDKUnionInfo noUnion = union(null);
                MSDKGroup.getGroupState(noUnion, channel, "");
                MSDKGroup.createGroup(noUnion, channel, "");
                MSDKGroup.sendGroupMessage(noUnion, message, channel, "");
                MSDKGroup.getGroupRelation(noUnion, created, channel, "");
                MSDKGroup.unbindGroup(noUnion, channel, "");
                MSDKGroup.remindToBindGroup(noUnion, channel, "");
                MSDKGroup.bindGroup(noUnion, other, channel, "");
                MSDKGroup.joinGroup(noUnion, other, channel, "");
                settle();
            }
            // Runs while the backend is still open.
            weChat(message, other);
        }
        step("notices with the backend gone");
        Cocos2dxHelper.runOnGLThread(() -> MsdkAdapter.LoadNoticeData("login", "en", 1, "", ""));
        settle();
    }

    /** The WeChat app answers the game's last request with this error code, through WXEntryActivity. */
    static void weChatAnswers(int type, int errCode, Bundle more) throws InterruptedException {
        // Takes the intent the SDK last started; if nothing was started it is null and the print
        // throws.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("WeChat app got: " + request + " " + request.getExtras());
        // Copies the extras the caller passed, so the caller's Bundle is not changed, then adds
        // the type and error code. The error string is null for 0, and for -2 it is "error -2".
        Bundle answer = new Bundle(more);
        answer.putInt(c.KEY_TYPE, type);
        answer.putInt("_wxapi_baseresp_errcode", errCode);
        answer.putString("_wxapi_baseresp_errstr", errCode == 0 ? null : "error " + errCode);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Creates WeChatAgentActivity with an intent whose component is
        // <package>.wxapi.WXEntryActivity, so for package p it is p.wxapi.WXEntryActivity.
        Robolectric.buildActivity(WeChatAgentActivity.class,
                new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity").putExtras(answer)).setup();
        settle();
    }

    static void weChat(MSDKGroupMessage message, MSDKGroupInfo other) throws InterruptedException {
        step("WeChat installed; log in with WeChat");
        PackageInfo info = new PackageInfo();
        info.packageName = c.WECHAT_PACKAGE;
        info.versionCode = 0x25030200;
        // Registering a package named c.WECHAT_PACKAGE with the shadow package manager lets a
        // later lookup of that package find it installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        MsdkAdapter.login("WeChat", "", "", "");
        Bundle auth = new Bundle();
        auth.putString("_wxapi_sendauth_resp_code", "WXCODE1");
        auth.putString("_wxapi_sendauth_resp_openid", "WXOPENID1");
        // Must follow login directly, because weChatAnswers takes the next started activity, which
        // has to be the auth request.
        weChatAnswers(c.TYPE_AUTH, 0, auth);

        MSDKUnionInfo union = union("U1");
        MSDKUnionInfo joined = union("U3");
        step("WeChat: create a chat room for U1 (ok, then cancelled), join U3's (denied, then ok)");
        MSDKGroup.createGroup(union, "WeChat", "");
        weChatAnswers(c.TYPE_CREATE_CHATROOM, 0, new Bundle());
        MSDKGroup.createGroup(union, "WeChat", "");
        weChatAnswers(c.TYPE_CREATE_CHATROOM, -2, new Bundle());
        // nickName is emptied and extraJson carries a nickName, so the join request is built with
        // the name given only in extraJson.
        joined.nickName = "";
        joined.extraJson = "{\"nickName\":\"owl from extraJson\"}";
        MSDKGroup.joinGroup(joined, other, "WeChat", "");
        weChatAnswers(c.TYPE_JOIN_CHATROOM, -4, new Bundle());
        MSDKGroup.joinGroup(joined, other, "WeChat", "");
        weChatAnswers(c.TYPE_JOIN_CHATROOM, 0, new Bundle());

        // A one-element array is used because a lambda can only capture effectively final locals,
        // and this one needs to keep the latest result.
        MSDKGroupRet[] last = new MSDKGroupRet[1];
        MSDKGroup.setGroupObserver(ret -> {
            System.out.println("[game] group result " + ret);
            last[0] = ret;
        });
        // Runs for U1 and then U3, so unbind and the second state call are seen for both the
        // creator and the member.
        for (MSDKUnionInfo each : new MSDKUnionInfo[] {union, joined}) {
            step("WeChat " + each.unionID + ": state, relation to the room that state names, send, unbind, state");
            MSDKGroup.getGroupState(each, "WeChat", "");
            settle();
            // Uses the first group in the result the settle above delivered. If no result arrived,
            // last[0] is null; if the list is empty, get(0) throws.
            MSDKGroup.getGroupRelation(each, last[0].groupList.get(0), "WeChat", "");
            MSDKGroup.sendGroupMessage(each, message, "WeChat", "");
            MSDKGroup.unbindGroup(each, "WeChat", "");
            MSDKGroup.getGroupState(each, "WeChat", "");
            settle();
        }

        step("WeChat: bind, list, remind not supported");
        MSDKGroup.bindGroup(union, other, "WeChat", "");
        MSDKGroup.getGroupList("WeChat", "");
        MSDKGroup.remindToBindGroup(union, "WeChat", "");
        settle();

        step("WeChat: each call with a missing union id");
        // Six WeChat calls with a null id; bind, list and remind are left out here.
        MSDKUnionInfo noUnion = union(null);
        MSDKGroup.createGroup(noUnion, "WeChat", "");
        MSDKGroup.joinGroup(noUnion, other, "WeChat", "");
        MSDKGroup.getGroupState(noUnion, "WeChat", "");
        MSDKGroup.getGroupRelation(noUnion, other, "WeChat", "");
        MSDKGroup.sendGroupMessage(noUnion, message, "WeChat", "");
        MSDKGroup.unbindGroup(noUnion, "WeChat", "");
        settle();
    }
}
