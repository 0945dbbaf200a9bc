/*
 * Validates group requests for the QQ channel and never performs one itself. Each method logs its
 * arguments, then checks that the fields its operation needs are non-null and non-empty. On a
 * missing field it fires a failure MSDKGroupRet (code 11, tagged with the method's MSDKGroup
 * constant and the caller's seqID) through IT.onPluginRetCallback with code 301, and returns 0.
 * When the check passes it returns 1 and fires no callback, so the result must come from whatever
 * acts on that 1. No state is kept between calls.
 */
package com.tencent.gcloud.msdk.group;

import com.tencent.gcloud.msdk.api.group.MSDKGroup;
import com.tencent.gcloud.msdk.api.group.MSDKGroupInfo;
import com.tencent.gcloud.msdk.api.group.MSDKGroupMessage;
import com.tencent.gcloud.msdk.api.group.MSDKGroupRet;
import com.tencent.gcloud.msdk.api.group.MSDKUnionInfo;
import com.tencent.gcloud.msdk.core.group.IGroup;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

public class QQGroup implements IGroup {

	/**
	 * Needs unionID, zoneID and roleID on unionInfo, plus groupID and groupName on groupInfo. In
	 * the || chain each null test comes before that object's fields are read, so a null unionInfo
	 * or groupInfo short-circuits before any dereference. Example: a groupName of "" fails the
	 * check, fires code 11 with METHOD_BIND_GROUP and returns 0.
	 */
	@Override
	public int bindGroup(MSDKUnionInfo unionInfo, MSDKGroupInfo groupInfo,
			String seqID, String extra) {
		// The ternaries keep this debug line from dereferencing a null argument; extra is
		// concatenated directly, so a null extra prints as "null".
		MSDKLog.d("[ " + seqID
				+ " ] bindGroup, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", groupInfo : "
				+ (null != groupInfo ? groupInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)
				|| IT.isEmpty(unionInfo.zoneID)
				|| IT.isEmpty(unionInfo.roleID) || null == groupInfo
				|| IT.isEmpty(groupInfo.groupID)
				|| IT.isEmpty(groupInfo.groupName)) {
			// The failure result is delivered before returning 0, so the caller still gets an
			// answer on this path even though nothing else runs.
			IT.onPluginRetCallback(301,
					new MSDKGroupRet(MSDKGroup.METHOD_BIND_GROUP, 11),
					seqID);
			MSDKLog.e("[ "
					+ seqID
					+ " ] bindGroup, unionID, zoneID, roleID, groupID, groupName can not be empty");

			return 0;
		}

		MSDKLog.d("[ " + seqID
				+ " ] bindGroup, handle in server");

		return 1;
	}

	/**
	 * Requires unionName as well as unionID, zoneID and roleID; no groupInfo takes part, so only
	 * union fields decide the outcome.
	 */
	@Override
	public int createGroup(MSDKUnionInfo unionInfo, String seqID, String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] createGroup, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)
				|| IT.isEmpty(unionInfo.unionName)
				|| IT.isEmpty(unionInfo.zoneID)
				|| IT.isEmpty(unionInfo.roleID)) {
			IT.onPluginRetCallback(301,
					new MSDKGroupRet(MSDKGroup.METHOD_CREATE_GROUP, 11),
					seqID);
			MSDKLog.e("[ "
					+ seqID
					+ " ] createGroup, unionID, unionName, zoneID, roleID can not be empty");

			return 0;
		}

		MSDKLog.d("[ " + seqID + " ] createGroup, handle in server");

		return 1;
	}

	/**
	 * Nothing is validated here, so this always returns 1 and never fires a callback, whatever
	 * extra holds.
	 */
	@Override
	public int getGroupList(String seqID, String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] getGroupList, with args extra : " + extra);

		return 1;
	}

	/**
	 * Only groupID is checked. unionInfo must be non-null, but none of its fields are read, so a
	 * unionInfo with an empty unionID still returns 1. No "handle in server" line is logged on the
	 * success path.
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

		if (null == unionInfo || null == groupInfo
				|| IT.isEmpty(groupInfo.groupID)) {
			IT.onPluginRetCallback(
					301,
					new MSDKGroupRet(MSDKGroup.METHOD_GET_GROUP_RELATION, 11),
					seqID);
			MSDKLog.e("[ "
					+ seqID
					+ " ] getGroupRelation, groupID can not be empty");

			return 0;
		}

		return 1;
	}

	/**
	 * Needs only unionID and zoneID; roleID may be empty. Example: unionID "u" and zoneID "z" with
	 * no roleID returns 1.
	 */
	@Override
	public int getGroupState(MSDKUnionInfo unionInfo, String seqID,
			String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] getGroupState, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)
				|| IT.isEmpty(unionInfo.zoneID)) {
			MSDKLog.e("[ "
					+ seqID
					+ " ] getGroupState, unionID, zoneID can not be empty");

			IT.onPluginRetCallback(
					301,
					new MSDKGroupRet(MSDKGroup.METHOD_GET_GROUP_STATE, 11),
					seqID);

			return 0;
		}

		MSDKLog.d("[ " + seqID
				+ " ] getGroupState, handle in server");

		return 1;
	}

	/**
	 * Checks the same fields as bindGroup except groupName, which may be empty here.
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

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)
				|| IT.isEmpty(unionInfo.zoneID)
				|| IT.isEmpty(unionInfo.roleID) || null == groupInfo
				|| IT.isEmpty(groupInfo.groupID)) {
			MSDKLog.e("[ "
					+ seqID
					+ " ] joinGroup, unionID, zoneID, roleID, groupID can not be empty");

			IT.onPluginRetCallback(301,
					new MSDKGroupRet(MSDKGroup.METHOD_JOIN_GROUP, 11),
					seqID);

			return 0;
		}

		MSDKLog.d("[ " + seqID + " ] joinGroup, handle in server");

		return 1;
	}

	/**
	 * Has the widest check in this class: leaderID and leaderRoleID must also be set. Example: a
	 * unionInfo with every other field filled but an empty leaderRoleID is rejected with code 11.
	 */
	@Override
	public int remindToBindGroup(MSDKUnionInfo unionInfo, String seqID,
			String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] remindToBindGroup, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)
				|| IT.isEmpty(unionInfo.zoneID)
				|| IT.isEmpty(unionInfo.roleID)
				|| IT.isEmpty(unionInfo.leaderID)
				|| IT.isEmpty(unionInfo.leaderRoleID)) {
			MSDKLog.e("[ "
					+ seqID
					+ " ] remindToBindGroup, unionID, zoneID, roleID, leaderID, leaderRoleID can not be empty");
			IT.onPluginRetCallback(
					301,
					new MSDKGroupRet(MSDKGroup.METHOD_REMIND_TO_BIND_GROUP, 11),
					seqID);

			return 0;
		}

		MSDKLog.d("[ " + seqID
				+ " ] remindToBindGroup, handle in server");

		return 1;
	}

	/**
	 * Only unionID is checked; messageInfo may be null and the method still returns 1. The failure
	 * result uses the four-argument MSDKGroupRet, passing 11 twice along with a message that
	 * repeats the logged text.
	 */
	@Override
	public int sendGroupMessage(MSDKUnionInfo unionInfo, MSDKGroupMessage messageInfo,
			String seqID, String extra) {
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
	 * Checks the same four union fields as createGroup before returning 1.
	 */
	@Override
	public int unbindGroup(MSDKUnionInfo unionInfo, String seqID,
			String extra) {
		MSDKLog.d("[ " + seqID
				+ " ] unbindGroup, with args unionInfo : "
				+ (null != unionInfo ? unionInfo.toString() : "null")
				+ ", extra : " + extra);

		if (null == unionInfo || IT.isEmpty(unionInfo.unionID)
				|| IT.isEmpty(unionInfo.unionName)
				|| IT.isEmpty(unionInfo.zoneID)
				|| IT.isEmpty(unionInfo.roleID)) {
			MSDKLog.e("[ "
					+ seqID
					+ " ] unbindGroup, unionID, unionName, zoneID, roleID can not be empty");

			IT.onPluginRetCallback(
					301,
					new MSDKGroupRet(MSDKGroup.METHOD_UNBIND_GROUP, 11),
					seqID);

			return 0;
		}

		MSDKLog.d("[ " + seqID
				+ " ] unbindGroup, handle in server");

		return 1;
	}

}
