package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * What a channel's plug-in hands the core when the channel has signed a user in (109) or woken
 * the game with a user (107): the channel, the user's open id there and the channel's token data
 * (pluginData, JSON).
 */
public class MSDKLoginPluginInfo extends MSDKRet {
    public String seqID;
    public String channel;
    public int channelID;
    public String channelOpenID;
    public String pluginData;

    public MSDKLoginPluginInfo() {
    }

    public MSDKLoginPluginInfo(int methodNameID) {
        this.methodNameID = methodNameID;
    }

    @Override
    public String toString() {
        return "MSDKLoginPluginInfo{" + super.toString() + ", seqID='" + seqID + '\'' + ", channel='" + channel + '\''
                + ", channelID=" + channelID + ", channelOpenID='" + channelOpenID + '\'' + ", pluginData='" + pluginData + '\'' + '}';
    }
}
