/*
 * Sets up the HTTP DNS component and wraps its DNS lookup with monitoring. The constructor
 * installs a platform config that names JniWrapper and a Unity callback object, then adds a log
 * publisher to the a_2 singleton. Both init overloads pass their settings to a_2 and then register
 * the same shared remote-config provider. getAddrByName resolves through a_2, times only that
 * call, and reports the outcome to GCloudCoreReporter as a "monitor" event before returning the
 * resolved string.
 */
package com.tencent.gcloud.httpdns;

import android.content.Context;

import com.tencent.gcloud.httpdns.config.GCloudCoreRemoteConfigProvider;
import com.tencent.gcloud.httpdns.platform.IMessageChannelConfig;
import com.tencent.gcloud.httpdns.platform.Platform;
import com.tencent.gcloud.httpdns.report.GCloudCoreReporter;
import com.tencent.gcloud.httpdns.test.JniWrapper;
import com.tencent.gcloud.httpdns.test.TestLogPublisher;
import com.tencent.msdk.dns.a.c.a;
import com.tencent.msdk.dns.a_2;

import java.util.HashMap;
import java.util.Map;

public final class HttpDnsService implements IHttpDnsService {
    /**
     * Static, so every instance and both init overloads register this one provider object with
     * a_2.
     */
    private static a sRemoteConfigProvider = new GCloudCoreRemoteConfigProvider();
    public HttpDnsService() {
        // 1. 初始化 Platform 层
        Platform.install(new IMessageChannelConfig() {
            @Override
            public Class<?> getJniClass() {
                return JniWrapper.class;
            }

            @Override
            public String getUnityGameObjectName() {
                // Unity 回调的 GameObject 名称
                return "HTTPDNSCallbackGameObj";
            }
        });
        // 2. 安装日志插件
        a_2.a().a(new TestLogPublisher());
    }

    @Override
    public String getAddrByName(String domain) {
        long btime = System.currentTimeMillis();
        final String domainIp = a_2.a().b(domain);
        long duration = System.currentTimeMillis() - btime;
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put(GCloudCoreReporter.GCLoudCoreEventKey.COMPONENT_NAME, GCloudCoreReporter.ComponentName.HTTP_DNS);
        eventParams.put(GCloudCoreReporter.GCLoudCoreEventKey.COMPONENT_VERSION, "1.0.01.52");
        eventParams.put(GCloudCoreReporter.GCLoudCoreEventKey.METHOD_NAME, "getAddrByName");
        eventParams.put(GCloudCoreReporter.GCLoudCoreEventKey.METHOD_PARAMS, domain);
        // Only the exact string "0;0" is reported as FAILURE ("0"). Every other string is reported
        // as SUCCESS ("1").
        eventParams.put(GCloudCoreReporter.GCLoudCoreEventKey.RESULT_CODE, "0;0".equals(domainIp) ? GCloudCoreReporter.ResultCode.FAILURE : GCloudCoreReporter.ResultCode.SUCCESS);
        eventParams.put(GCloudCoreReporter.GCLoudCoreEventKey.RESULT_DATA, domainIp);
        eventParams.put(GCloudCoreReporter.GCLoudCoreEventKey.METHOD_TYPE, GCloudCoreReporter.MethodType.CORE);
        eventParams.put(GCloudCoreReporter.GCLoudCoreEventKey.DURATION, String.valueOf(duration));
        // Environment 3 is one of the values ReportBridge passes through unchanged. The boolean
        // result is ignored, so a failed report never changes what the caller gets back.
        GCloudCoreReporter.reportEvent(3, "monitor", eventParams);
        return domainIp;
    }


    @Override
    public void init(Context context, String dnsId, String dnsKey, String encryptType, boolean debug, int timeoutMillis) {
        // 3. 初始化 HttpDns
        a_2.a().a(context, dnsId, dnsKey, encryptType, debug, timeoutMillis);
        //注册远程配置
        a_2.a().a(sRemoteConfigProvider);
    }

    @Override
    public void init(Context context, String channelID, boolean isDebugMode, int timeout) {
        // The channel-based variant follows the same order as the key-based one. The lookup is set
        // up first, then the remote config is registered.
        a_2.a().a(context, channelID, isDebugMode, timeout);
        //注册远程配置
        a_2.a().a(sRemoteConfigProvider);
    }

    @Override
    public boolean setOpenId(String openId) {
        return a_2.a().a(openId);
    }
}
