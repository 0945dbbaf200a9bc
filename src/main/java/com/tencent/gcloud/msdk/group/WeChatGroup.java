/*
 * Handles group requests for the WeChat channel through mIWXApi, which the constructor copies once
 * from WeChatAgentActivity.mWXApi. createGroup and joinGroup validate input and build a request
 * object. They then register a response handler in WeChatAgentActivity.mWeChatMessagesQueue under
 * WECHAT_GROUP_CALLBACK, pass the request to mIWXApi.a and return 0; that handler later turns the
 * response into an MSDKGroupRet and fires it through IT.onPluginRetCallback with code 301.
 * bindGroup, getGroupList and remindToBindGroup answer MSDKLogin.RET_NOT_SUPPORTED at once.
 * getGroupRelation, getGroupState, sendGroupMessage and unbindGroup only check unionID and return
 * 1 without touching mIWXApi.
 */
package com.tencent.gcloud.msdk.group;

import com.tencent.a.a.c.a;
import com.tencent.a.a.c.b;
import com.tencent.a.a.d.e;
import com.tencent.a.a.g.c;
import com.tencent.a.a.g.d;
import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.group.MSDKGroup;
import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKGroupMessage;
import com.tencent.gcloud.msdk.api.group.MSDKGroupRet;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.core.group.IGroup;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatGroup implements IGroup {

	/**
	 * Copied from the static WeChatAgentActivity.mWXApi once, at construction, and never
	 * refreshed, so it stays null if that value was null then; createGroup and joinGroup test it
	 * before each use.
	 */
	private c mIWXApi;

	/**
	 * initialWXEnv is called with MSDKPlatform's activity before mWXApi is copied, and the copied
	 * value may still be null, which later methods handle with code 17.
	 */
	public WeChatGroup() {
		MSDKLog.d("WeChat Group initialize start");
		WeChatAgentActivity.initialWXEnv(MSDKPlatform.getActivity());
		mIWXApi = WeChatAgentActivity.mWXApi;

	}

	// Registers a one-shot handler for the next WeChat response
	private void setWXClientCallback(final String seqID,
			final int methodID) {
		// seqID and methodID are captured by the anonymous handler, so the result it fires later
		// carries the seqID and method constant of the request that registered it.
		MSDKLog.d("[ " + seqID
				+ "] setWXClientCallback");

		// The handler is stored under the fixed key WECHAT_GROUP_CALLBACK, so createGroup and
		// joinGroup both use the same key. Each caller registers before passing its request to
		// mIWXApi.
		WeChatAgentActivity.mWeChatMessagesQueue
				.put(WeChatAgentActivity.WECHAT_GROUP_CALLBACK, new d() {

					@Override
					public void onReq(a req) {
						MSDKLog.d("[ "
								+ seqID
								+ "] IWXAPIEventHandler onReq");

						// onReq only deletes the entry under the key; no result is fired for this
						// event.
						WeChatAgentActivity.mWeChatMessagesQueue
								.delete(WeChatAgentActivity.WECHAT_GROUP_CALLBACK);
					}

					@Override
					public void onResp(b resp) {
						MSDKLog.d("[ "
								+ seqID
								+ "] IWXAPIEventHandler onResp : "
								+ resp.a);

						// The entry is deleted before any branch runs, so every outcome below
						// leaves the key cleared.
						WeChatAgentActivity.mWeChatMessagesQueue
								.delete(WeChatAgentActivity.WECHAT_GROUP_CALLBACK);

						MSDKGroupRet groupResult = null;
						// Maps resp.a to a result: 0 gives ret 0 (logged as success), -2 gives ret
						// 2 (cancel), and -4 gives ret 26 with 9999 and resp.b_3 in the message
						// (denied). Any other value gives 9999 with resp.a as the second code.
						// Example: resp.a = -3 yields MSDKGroupRet(methodID, 9999, -3, "WeChat
						// response error : " + resp.b_3). Every branch fires exactly one callback.
						switch (resp.a) {
						case 0:
							MSDKLog.d("[ "
									+ seqID
									+ " ] WeChat groupd methodid : "
									+ methodID + " success!");
							groupResult = new MSDKGroupRet(
									methodID,
									0);

							IT.onPluginRetCallback(
									301,
									groupResult, seqID);
							break;
						case -2:
							groupResult = new MSDKGroupRet(
									methodID,
									2);

							MSDKLog.d("[ "
									+ seqID
									+ " ] WeChat groupd methodid : "
									+ methodID + " cancel!");

							IT.onPluginRetCallback(
									301,
									groupResult, seqID);
							break;
						case -4:
							groupResult = new MSDKGroupRet(
									methodID,
									26,
									9999,
									"wechat response error : "
											+ resp.b_3);

							MSDKLog.d("[ "
									+ seqID
									+ " ] WeChat groupd methodid : "
									+ methodID + " denied!");

							IT.onPluginRetCallback(
									301,
									groupResult, seqID);
							break;
						default:
							MSDKLog.d("[ "
									+ seqID
									+ " ] WeChat groupd errorcode="
									+ resp.a);
							groupResult = new MSDKGroupRet(
									methodID,
									9999,
									resp.a,
									"WeChat response error : "
											+ resp.b_3);
							IT.onPluginRetCallback(
									301,
									groupResult, seqID);
							break;
						}
					}
				});
	}
	
	/**
	 * Not supported on this channel: whatever the arguments, it fires RET_NOT_SUPPORTED with
	 * METHOD_BIND_GROUP and returns 0.
	 */
	@Override
	public int bindGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo,
			String seqID, String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] bindGroup, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", groupInfo : "
				+ (null != groupInfo ? groupInfo.toString() : "null")
				+ ", extra : " + extra);

		IT.onPluginRetCallback(
				301,
				new MSDKGroupRet(MSDKGroup.METHOD_BIND_GROUP, MSDKLogin.RET_NOT_SUPPORTED),
				seqID);
		return 0;
	}

	/**
	 * Needs unionID, unionName and roleName; zoneID and roleID are not required, unlike the QQ
	 * check. Every path returns 0, so the result always arrives by callback: at once for bad input
	 * or a null mIWXApi, otherwise later from the registered handler.
	 */
	@Override
	public int createGroup(MSDKUnionInfo unionInfo, String seqID, String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] createGroup, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)
				|| IT.isEmpty(unionInfo.unionName)
				|| IT.isEmpty(unionInfo.roleName)) {
			IT.onPluginRetCallback(301,
					new MSDKGroupRet(MSDKGroup.METHOD_CREATE_GROUP, 11),
					seqID);
			return 0;
		}

		com.tencent.a.a.d.c.a createWXGroupReq = new com.tencent.a.a.d.c.a();
		createWXGroupReq.a_4 = "create_room";
		createWXGroupReq.c = unionInfo.unionID;
		createWXGroupReq.d = unionInfo.unionName;
		createWXGroupReq.e = unionInfo.roleName;
		createWXGroupReq.b_3 = MSDKTools.getLoginChannelOpenID("WeChat");
		// Registered before mIWXApi.a is called, so the handler is in place before the request
		// goes out; if mIWXApi is null, the else branch deletes this entry again.
		setWXClientCallback(seqID, MSDKGroup.METHOD_CREATE_GROUP);

		if (null != mIWXApi) {
			mIWXApi.a(createWXGroupReq);

			// If a put throws, jsonString stays null and reportLog is still called with that null.
			String jsonString = null;
			JSONObject json = new JSONObject();
			try {
				json.put("method", "sendReq");
				json.put("methodID", MSDKGroup.METHOD_CREATE_GROUP);
				jsonString = json.toString();
			} catch (JSONException e) {
				MSDKLog.e("json parse exception, message : "
						+ e.getMessage());
			}

			IT.reportLog("WeChatGroup", seqID, jsonString);
		} else {
			MSDKLog.e("[ " + seqID
					+ " ] mIWXApi is null, please init");
			// The handler registered above is removed because no request was passed on, and code
			// 17 is reported immediately instead.
			WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_GROUP_CALLBACK);
			IT.onPluginRetCallback(301, new MSDKGroupRet(MSDKGroup.METHOD_CREATE_GROUP, 17, 17, "mIWXApi is null, please init"), seqID);
		}

		return 0;
	}

	/**
	 * Not supported on this channel: it always fires RET_NOT_SUPPORTED with METHOD_GET_GROUP_LIST
	 * and returns 0.
	 */
	@Override
	public int getGroupList(String seqID, String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] getGroupList, with args extra : " + extra);
		
		IT.onPluginRetCallback(
				301,
				new MSDKGroupRet(MSDKGroup.METHOD_GET_GROUP_LIST, MSDKLogin.RET_NOT_SUPPORTED),
				seqID);
		return 0;
	}

	/**
	 * Only unionID is checked and groupInfo is only logged. On success it returns 1 without
	 * calling mIWXApi or registering a handler, so this class fires no result on that path.
	 */
	@Override
	public int getGroupRelation(MSDKUnionInfo unionInfo,
			MSDKGroupInfo groupInfo, String seqID, String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] getGroupRelation, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", groupInfo : "
				+ (null != groupInfo ? groupInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID
					+ " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(
					301,
					new MSDKGroupRet(
							MSDKGroup.METHOD_GET_GROUP_RELATION,
							11,
							11,
							"unionInfo is null or unionInfo.unionID is empty"),
					seqID);

			return 0;
		}
	
		return 1;
	}

	/**
	 * Same rule as getGroupRelation: a non-empty unionID returns 1 with no request made and no
	 * handler registered.
	 */
	@Override
	public int getGroupState(MSDKUnionInfo unionInfo, String seqID,
			String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] getGroupState, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID
					+ " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(301,
					new MSDKGroupRet(
							MSDKGroup.METHOD_GET_GROUP_STATE,
							11,
							11,
							"unionInfo is null or unionInfo.unionID is empty"),
					seqID);

			return 0;
		}
		
		return 1;
	}

	/**
	 * Needs only unionID; groupInfo is logged but never read, so no groupID goes into the request.
	 * The flow matches createGroup: build the request, register the handler, pass the request to
	 * mIWXApi or undo the registration, and return 0 on every path.
	 */
	@Override
	public int joinGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo,
			String seqID, String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] joinGroup, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", groupInfo : "
				+ (null != groupInfo ? groupInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID
					+ " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(301,
					new MSDKGroupRet(MSDKGroup.METHOD_JOIN_GROUP,
							11,
							11,
							"unionInfo is null or unionInfo.unionID is empty"),
					seqID);

			return 0;
		}

		e.a joinGroupReq = new e.a();
		joinGroupReq.a_4 = "join_room";
		joinGroupReq.c = unionInfo.unionID;
		// A non-empty nickName wins. Only when it is null or empty is extraJson searched for a
		// "nickName" key. No extraJson, a missing key or malformed JSON leaves joinGroupReq.d unset, and the
		// request is still sent.
		if (unionInfo.nickName != null
				&& unionInfo.nickName.length() > 0) {
			joinGroupReq.d = unionInfo.nickName;
		} else {
			try {
				JSONObject extraJson = new JSONObject(
						unionInfo.extraJson == null ? "{}" : unionInfo.extraJson);
				if (extraJson.has("nickName")) {
					joinGroupReq.d = extraJson
							.getString("nickName");
				}
			} catch (JSONException e) {
				MSDKLog.e("[ "
						+ seqID
						+ " ] get nickName for json exception, message : "
						+ e.getMessage());
			}

		}
		
		
		// Set after the nickName branch, so the "WeChat" login open ID is filled whichever way d
		// was resolved, including when it was left unset.
		joinGroupReq.b_3 = MSDKTools.getLoginChannelOpenID("WeChat");
		setWXClientCallback(seqID, MSDKGroup.METHOD_JOIN_GROUP);

		if (null != mIWXApi) {
			mIWXApi.a(joinGroupReq);

			String jsonString = null;
			JSONObject json = new JSONObject();
			try {
				json.put("method", "sendReq");
				json.put("methodID", MSDKGroup.METHOD_JOIN_GROUP);
				jsonString = json.toString();
			} catch (JSONException e) {
				MSDKLog.e("json parse exception, message : "
						+ e.getMessage());
			}

			IT.reportLog("WeChatGroup", seqID, jsonString);
		} else {
			MSDKLog.e("[ " + seqID
					+ " ] mIWXApi is null, please init");
			// As in createGroup, the entry is deleted so no handler stays registered for a request
			// that was never passed on.
			WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_GROUP_CALLBACK);
			IT.onPluginRetCallback(301, new MSDKGroupRet(MSDKGroup.METHOD_JOIN_GROUP, 17, 17, "mIWXApi is null, please init"), seqID);
		}

		return 0;
	}

	/**
	 * Not supported on this channel: it always fires RET_NOT_SUPPORTED with
	 * METHOD_REMIND_TO_BIND_GROUP and returns 0.
	 */
	@Override
	public int remindToBindGroup(MSDKUnionInfo unionInfo, String seqID,
			String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] remindToBindGroup, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", extra : " + extra);

		IT.onPluginRetCallback(
				301,
				new MSDKGroupRet(MSDKGroup.METHOD_REMIND_TO_BIND_GROUP, MSDKLogin.RET_NOT_SUPPORTED),
				seqID);
		return 0;
	}

	/**
	 * messageInfo is only logged; with a non-empty unionID this returns 1 whatever messageInfo
	 * holds, and nothing is passed to mIWXApi.
	 */
	@Override
	public int sendGroupMessage(MSDKUnionInfo unionInfo,
			MSDKGroupMessage messageInfo, String seqID, String extra) {
		MSDKLog.d("[ "
				+ seqID
				+ " ] sendGroupMessage, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ "groupMessageInfo : "
				+ (null != messageInfo ? messageInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID
					+ " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(
					301,
					new MSDKGroupRet(
							MSDKGroup.METHOD_SEND_GROUP_MESSAGE,
							11,
							11,
							"unionInfo is null or unionInfo.unionID is empty"),
					seqID);

			return 0;
		}
		
		return 1;
	}

	/**
	 * Needs only unionID, fewer fields than the QQ check, which also requires unionName, zoneID
	 * and roleID. On success it returns 1 without building any request.
	 */
	@Override
	public int unbindGroup(MSDKUnionInfo unionInfo, String seqID,
			String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] unbindGroup, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)) {
			MSDKLog.e("[ " + seqID
					+ " ] unionInfo is null or unionInfo.unionID is empty");
			IT.onPluginRetCallback(
					301,
					new MSDKGroupRet(
							MSDKGroup.METHOD_UNBIND_GROUP,
							11,
							11,
							"unionInfo is null or unionInfo.unionID is empty"),
					seqID);

			return 0;
		}
		

		return 1;
	}
}
