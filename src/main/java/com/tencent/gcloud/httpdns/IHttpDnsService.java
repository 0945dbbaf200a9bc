package com.tencent.gcloud.httpdns;

import android.content.Context;

/** The HTTP DNS service as the engine plug-in host calls it. */
public interface IHttpDnsService {
    String getAddrByName(String domain);

    void init(Context context, String dnsId, String dnsKey, String encryptType, boolean debug, int timeoutMillis);

    void init(Context context, String channelID, boolean isDebugMode, int timeout);

    boolean setOpenId(String openId);
}
