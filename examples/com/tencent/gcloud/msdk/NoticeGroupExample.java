package com.tencent.gcloud.msdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tencent.gcloud.msdk.api.group.MSDKGroup;
import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKGroupMessage;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;
import com.tencent.gcloud.msdk.tools.IT;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MsdkAdapter;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(drained::countDown);
        drained.await();
    }

    static void step(String title) {
        System.out.println("\n==== " + title);
    }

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
        ShadowLog.stream = System.out;
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        int port = URI.create(IT.getConfig("MSDK_BACKEND_URL", "")).getPort();
        try (BackendServer backend = new BackendServer(port)) {
            step("notices from JavaScript: login/en/1, shop/en/2, login/zh/1, and news/fr/3 (no match)");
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
            Intent request = shadowOf(app.get()).getNextStartedActivityForResult().intent;
            Intent reply = new Intent().putExtra("openid", "QQOPENID1").putExtra("access_token", "T1")
                    .putExtra("pay_token", "P1").putExtra("expires_in", "7776000");
            shadowOf(app.get()).receiveResult(request, Activity.RESULT_OK, reply);
            settle();

            MSDKGroup.setGroupObserver(ret -> System.out.println("[game] group result " + ret));
            MSDKGroupInfo other = new MSDKGroupInfo();
            other.groupID = "QQ-889900";
            other.groupName = "Owls chat";
            MSDKGroupMessage message = new MSDKGroupMessage();
            message.title = "Raid";
            message.content = "Raid at 20:00";
            for (String channel : new String[] {"QQ", "WeChat"}) {
                step(channel + ": state, create, state, send, relation, list, unbind, remind, bind, join two");
                MSDKUnionInfo union = union("U1");
                MSDKGroup.getGroupState(union, channel, "");
                MSDKGroup.createGroup(union, channel, "");
                settle();
                MSDKGroup.getGroupState(union, channel, "");
                MSDKGroup.sendGroupMessage(union, message, channel, "");
                MSDKGroupInfo created = new MSDKGroupInfo();
                created.groupID = channel.charAt(0) + "G1";
                MSDKGroup.getGroupRelation(union, created, channel, "");
                MSDKGroup.getGroupList(channel, "");
                MSDKGroup.unbindGroup(union, channel, "");
                MSDKGroup.remindToBindGroup(union, channel, "");
                MSDKGroup.bindGroup(union, other, channel, "");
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
        }
        step("notices with the backend gone");
        Cocos2dxHelper.runOnGLThread(() -> MsdkAdapter.LoadNoticeData("login", "en", 1, "", ""));
        settle();
    }
}
