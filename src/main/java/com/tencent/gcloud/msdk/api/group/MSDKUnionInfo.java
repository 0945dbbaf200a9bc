/*
 * Describes a union and the calling player's role in it. MSDKGroup sends its JSON form as the
 * unionInfo key of the backend request, with the JsonProp names as keys.
 */
package com.tencent.gcloud.msdk.api.group;

import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

/**
 * The game's union (guild) and the player's role in it, as the group calls take it.
 */
public class MSDKUnionInfo extends JsonSerializable {
    @JsonProp("unionID")
    public String unionID;
    @JsonProp("unionName")
    public String unionName;
    @JsonProp("zoneID")
    public String zoneID;
    @JsonProp("roleID")
    public String roleID;
    @JsonProp("roleName")
    public String roleName;
    @JsonProp("leaderID")
    public String leaderID;
    @JsonProp("leaderRoleID")
    public String leaderRoleID;
    @JsonProp("nickName")
    public String nickName;
    /**
     * A JSON string kept as text inside the union object, separate from the extraJson argument the
     * group calls also take.
     */
    @JsonProp("extraJson")
    public String extraJson;

    @Override
    public String toString() {
        return "MSDKUnionInfo{unionID='" + unionID + "', unionName='" + unionName + "', zoneID='" + zoneID
                + "', roleID='" + roleID + "', roleName='" + roleName + "', leaderID='" + leaderID
                + "', leaderRoleID='" + leaderRoleID + "', nickName='" + nickName + "', extraJson='" + extraJson + "'}";
    }
}
