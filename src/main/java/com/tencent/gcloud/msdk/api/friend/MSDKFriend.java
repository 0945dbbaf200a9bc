/*
 * Every friend call goes through call. It makes a sequence id and then, on the main thread, looks
 * up the channel's Friend plug-in and hands it the request. onPluginRet routes results tagged 201
 * or 202 to the single observer set with setFriendObserver. When no plug-in exists, a
 * not-supported result is sent at once under the same sequence id. Results that arrive while no
 * observer is set are only logged.
 */
package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.MSDKPluginManager;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.function.BiConsumer;

/**
 * The friend part of the core: calls the channels' friend plug-ins (on the main thread), and the
 * game's friend observer gets their results.
 */
public class MSDKFriend {
    public static final int METHOD_SHARE = 211;
    public static final int METHOD_SEND_MESSAGE = 212;
    public static final int METHOD_QUERY_FRIENDS = 213;
    public static final int METHOD_ADD_FRIEND = 214;
    public static final int METHOD_SEND_TO_GAME_CENTER = 215;

    /**
     * There is only one observer: setting another replaces it, and null makes onPluginRet just
     * log.
     */
    private static MSDKFriendObserver sObserver;

    public static void setFriendObserver(MSDKFriendObserver observer) {
        sObserver = observer;
    }

    public static void share(final MSDKFriendReqInfo reqInfo, String channel) {
        // Passes 201, the same id call uses for a not-supported result of this kind.
        call(METHOD_SHARE, channel, (friend, seqID) -> friend.share(reqInfo, seqID, 201));
    }

    public static void sendMessage(final MSDKFriendReqInfo reqInfo, String channel) {
        call(METHOD_SEND_MESSAGE, channel, (friend, seqID) -> friend.sendMessage(reqInfo, seqID, 201));
    }

    public static void addFriend(final MSDKFriendReqInfo reqInfo, String channel) {
        call(METHOD_ADD_FRIEND, channel, (friend, seqID) -> friend.addFriend(reqInfo, seqID, 201));
    }

    public static void sendToGameCenter(final MSDKFriendReqInfo reqInfo, String channel) {
        call(METHOD_SEND_TO_GAME_CENTER, channel, (friend, seqID) -> friend.sendToGameCenter(reqInfo, seqID, 201));
    }

    /**
     * The current login's friends in the channel, a page of count at a time; the answer goes to 202.
     */
    public static void queryFriends(final int page, final int count, final boolean reset, String channel) {
        MSDKLoginRet login = MSDKLogin.getLoginRet();
        // Without a login the query still goes out, with an empty openID.
        final String openID = login == null ? "" : login.openID;
        // The plug-in's argument order differs from this method's: count comes before page.
        call(METHOD_QUERY_FRIENDS, channel, (friend, seqID) -> friend.queryFriends(openID, count, page, reset, seqID, ""));
    }

    private static void call(final int methodID, final String channel, final BiConsumer<IFriend, String> request) {
        final String seqID = IT.createSequenceId();
        MSDKLog.d("[ " + seqID + " ] friend method " + methodID + " channel : " + channel);
        // The id is made on the calling thread, so the log line and the result share it, while the
        // plug-in lookup and call run on the main thread.
        MSDKLogin.runOnMainThread(() -> {
            IFriend friend = MSDKPluginManager.getPlugin("Friend", channel, IFriend.class, seqID);
            if (friend != null) {
                request.accept(friend, seqID);
            } else if (methodID == METHOD_QUERY_FRIENDS) {
                IT.onPluginRetCallback(202, new MSDKFriendRet(methodID, MSDKLogin.RET_NOT_SUPPORTED,
                        "no friend plug-in for channel " + channel), seqID);
            } else {
                IT.onPluginRetCallback(201, new MSDKRet(methodID, MSDKLogin.RET_NOT_SUPPORTED,
                        "no friend plug-in for channel " + channel), seqID);
            }
        });
    }

    /**
     * 201: share or send result, 202: friend query result.
     */
    public static void onPluginRet(int observerID, MSDKRet ret, String seqID) {
        if (sObserver == null) {
            MSDKLog.e("[ " + seqID + " ] no friend observer for " + ret);
        } else if (observerID == 202) {
            // The cast holds only while every 202 result is an MSDKFriendRet.
            sObserver.onQueryFriendNotify((MSDKFriendRet) ret);
        } else {
            // Every observer id other than 202 lands here, not just 201.
            sObserver.onDeliverMessageNotify(ret);
        }
    }
}
