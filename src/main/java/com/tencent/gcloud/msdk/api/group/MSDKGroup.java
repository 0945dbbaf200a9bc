/*
 * Routes the game's group calls for a channel. Each public call makes a sequence id, looks up the
 * channel's IGroup plug-in and lets it try the call first. When the plug-in returns 1, askBackend
 * posts a JSON request with the channel, the open id, the union, group and message objects and the
 * extra JSON, and turns the answer into an MSDKGroupRet. A missing plug-in and a backend answer
 * are both reported through IT.onPluginRetCallback with id 301. onPluginRet hands results to the
 * one static observer, the only shared state.
 */
package com.tencent.gcloud.msdk.api.group;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.MSDKBackend;
import com.tencent.gcloud.msdk.core.MSDKPluginManager;
import com.tencent.gcloud.msdk.core.group.IGroup;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The group part of the core: each call goes to the channel's group plug-in, and where the
 * plug-in answers 1 to the backend (/group/&lt;method id&gt;, with the current login's open id).
 * Every result reaches the game's group observer through observer id 301.
 */
public class MSDKGroup {
    /**
     * Each id is both the methodNameID of the result and the last part of the backend path, so
     * getGroupList posts to /group/313.
     */
    public static final int METHOD_CREATE_GROUP = 311;
    public static final int METHOD_BIND_GROUP = 312;
    public static final int METHOD_GET_GROUP_LIST = 313;
    public static final int METHOD_GET_GROUP_STATE = 314;
    public static final int METHOD_JOIN_GROUP = 315;
    public static final int METHOD_UNBIND_GROUP = 316;
    public static final int METHOD_REMIND_TO_BIND_GROUP = 317;
    public static final int METHOD_SEND_GROUP_MESSAGE = 318;
    public static final int METHOD_GET_GROUP_RELATION = 319;

    /**
     * Static and unsynchronized; while it is null, every result reaching onPluginRet is logged and
     * dropped.
     */
    private static MSDKGroupObserver sObserver;

    public static void setGroupObserver(MSDKGroupObserver observer) {
        sObserver = observer;
    }

    public static void createGroup(MSDKUnionInfo unionInfo, String channel, String extraJson) {
        // A fresh sequence id per call links the plug-in call, the backend request and the
        // reported result in logs and callbacks.
        String seqID = IT.createSequenceId();
        IGroup plugin = plugin(channel, METHOD_CREATE_GROUP, seqID);
        // A null plugin has already been reported as not supported by plugin(). Only a return of
        // exactly 1 sends the call on to the backend; any other value ends the call here.
        if (plugin != null && plugin.createGroup(unionInfo, seqID, extraJson) == 1) {
            askBackend(METHOD_CREATE_GROUP, channel, unionInfo, null, null, extraJson, seqID);
        }
    }

    public static void bindGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String channel, String extraJson) {
        String seqID = IT.createSequenceId();
        IGroup plugin = plugin(channel, METHOD_BIND_GROUP, seqID);
        if (plugin != null && plugin.bindGroup(unionInfo, groupInfo, seqID, extraJson) == 1) {
            askBackend(METHOD_BIND_GROUP, channel, unionInfo, groupInfo, null, extraJson, seqID);
        }
    }

    public static void getGroupList(String channel, String extraJson) {
        String seqID = IT.createSequenceId();
        IGroup plugin = plugin(channel, METHOD_GET_GROUP_LIST, seqID);
        // The list call passes null for the union, group and message, so json() yields null for
        // each of them.
        if (plugin != null && plugin.getGroupList(seqID, extraJson) == 1) {
            askBackend(METHOD_GET_GROUP_LIST, channel, null, null, null, extraJson, seqID);
        }
    }

    public static void getGroupState(MSDKUnionInfo unionInfo, String channel, String extraJson) {
        String seqID = IT.createSequenceId();
        IGroup plugin = plugin(channel, METHOD_GET_GROUP_STATE, seqID);
        if (plugin != null && plugin.getGroupState(unionInfo, seqID, extraJson) == 1) {
            askBackend(METHOD_GET_GROUP_STATE, channel, unionInfo, null, null, extraJson, seqID);
        }
    }

    public static void joinGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String channel, String extraJson) {
        String seqID = IT.createSequenceId();
        IGroup plugin = plugin(channel, METHOD_JOIN_GROUP, seqID);
        if (plugin != null && plugin.joinGroup(unionInfo, groupInfo, seqID, extraJson) == 1) {
            askBackend(METHOD_JOIN_GROUP, channel, unionInfo, groupInfo, null, extraJson, seqID);
        }
    }

    public static void unbindGroup(MSDKUnionInfo unionInfo, String channel, String extraJson) {
        String seqID = IT.createSequenceId();
        IGroup plugin = plugin(channel, METHOD_UNBIND_GROUP, seqID);
        if (plugin != null && plugin.unbindGroup(unionInfo, seqID, extraJson) == 1) {
            askBackend(METHOD_UNBIND_GROUP, channel, unionInfo, null, null, extraJson, seqID);
        }
    }

    public static void remindToBindGroup(MSDKUnionInfo unionInfo, String channel, String extraJson) {
        String seqID = IT.createSequenceId();
        IGroup plugin = plugin(channel, METHOD_REMIND_TO_BIND_GROUP, seqID);
        if (plugin != null && plugin.remindToBindGroup(unionInfo, seqID, extraJson) == 1) {
            askBackend(METHOD_REMIND_TO_BIND_GROUP, channel, unionInfo, null, null, extraJson, seqID);
        }
    }

    public static void sendGroupMessage(MSDKUnionInfo unionInfo, MSDKGroupMessage messageInfo, String channel, String extraJson) {
        String seqID = IT.createSequenceId();
        IGroup plugin = plugin(channel, METHOD_SEND_GROUP_MESSAGE, seqID);
        if (plugin != null && plugin.sendGroupMessage(unionInfo, messageInfo, seqID, extraJson) == 1) {
            // Only this call passes a message object, and its group slot stays null.
            askBackend(METHOD_SEND_GROUP_MESSAGE, channel, unionInfo, null, messageInfo, extraJson, seqID);
        }
    }

    public static void getGroupRelation(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo, String channel, String extraJson) {
        String seqID = IT.createSequenceId();
        IGroup plugin = plugin(channel, METHOD_GET_GROUP_RELATION, seqID);
        if (plugin != null && plugin.getGroupRelation(unionInfo, groupInfo, seqID, extraJson) == 1) {
            askBackend(METHOD_GET_GROUP_RELATION, channel, unionInfo, groupInfo, null, extraJson, seqID);
        }
    }

    /**
     * Results of the group plug-ins and of the backend (observer id 301).
     */
    public static void onPluginRet(MSDKRet ret, String seqID) {
        // Without an observer the result is only logged and not kept for an observer set later.
        if (sObserver == null) {
            MSDKLog.e("[ " + seqID + " ] no group observer for " + ret);
            return;
        }
        // The cast requires every result routed here to be an MSDKGroupRet; both plugin() and
        // askBackend build one.
        sObserver.onGroupRetNotify((MSDKGroupRet) ret);
    }

    private static IGroup plugin(String channel, int methodID, String seqID) {
        IGroup plugin = MSDKPluginManager.getPlugin("Group", channel, IGroup.class, seqID);
        if (plugin == null) {
            // Reports the missing plug-in at once as RET_NOT_SUPPORTED (7) under the calling
            // method's id, so the game still hears back.
            IT.onPluginRetCallback(301, new MSDKGroupRet(methodID, MSDKLogin.RET_NOT_SUPPORTED), seqID);
        }
        return plugin;
    }

    private static void askBackend(final int methodID, String channel, MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo,
                                   MSDKGroupMessage messageInfo, String extraJson, final String seqID) {
        // With no current login the open id is sent as an empty string instead of failing.
        MSDKLoginRet login = MSDKLogin.getLoginRet();
        JSONObject request = new JSONObject();
        try {
            // A JSONException here is only logged, and the post below still goes out with the keys
            // put before the failure. A null union, group or message becomes a null value, which
            // org.json's put removes from the object.
            request.put("channel", channel).put("openID", login == null ? "" : login.openID)
                    .put("unionInfo", json(unionInfo)).put("groupInfo", json(groupInfo))
                    .put("messageInfo", json(messageInfo)).put("extraJson", extraJson);
        } catch (JSONException e) {
            MSDKLog.e("[ " + seqID + " ] group request json error : " + e.getMessage());
        }
        // The answer becomes an MSDKGroupRet, so its status and groupList come from the backend's
        // JSON.
        MSDKBackend.post("/group/" + methodID, request, seqID, new MSDKBackend.Callback() {
            @Override
            public void onAnswer(JSONObject answer) {
                MSDKGroupRet ret = new MSDKGroupRet(answer);
                // Overwrites any method id the answer carried, so the observer sees the id of the
                // call made; sendGroupMessage, for example, gives 318.
                ret.methodNameID = methodID;
                IT.onPluginRetCallback(301, ret, seqID);
            }
        });
    }

    /**
     * Null in gives null out, so optional arguments can be passed straight through.
     */
    private static JSONObject json(JsonSerializable data) {
        return data == null ? null : data.toJSONObject();
    }
}
