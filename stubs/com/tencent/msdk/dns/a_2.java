/*
 * Stand-in for the HTTP DNS resolver SDK's facade (names as the code calls them). A lookup goes
 * through this machine's resolver and answers "v4;v6": the first IPv4 and the first IPv6 address,
 * "0" for a family without one, so "0;0" when nothing resolves, the domain is empty, the lookup
 * times out or the SDK is not initialised. The timeout is the init one unless the remote-config
 * provider answers "httpdns.timeout". In debug mode each answer is also logged as a "[Test]" line.
 */
package com.tencent.msdk.dns;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.msdk.dns.base.d.b;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private volatile Context mContext;
    private volatile boolean mDebug;
    private volatile int mTimeoutMs;
    private volatile com.tencent.msdk.dns.a.c.a mConfig;

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(b logNode) {
        com.tencent.msdk.dns.base.d.a.a(logNode);
    }

    public void a(Context context, String dnsId, String dnsKey, String encryptType, boolean debug, int timeoutMs) {
        com.tencent.msdk.dns.base.d.a.a("init(dnsId=%s, encryptType=%s, debug=%b, timeout=%d)", dnsId, encryptType, debug, timeoutMs);
        setUp(context, debug, timeoutMs);
    }

    public void a(Context context, String channelId, boolean debug, int timeout) {
        com.tencent.msdk.dns.base.d.a.a("init(channel=%s, debug=%b, timeout=%d)", channelId, debug, timeout);
        setUp(context, debug, timeout);
    }

    private void setUp(Context context, boolean debug, int timeoutMs) {
        mDebug = debug;
        mTimeoutMs = timeoutMs;
        mContext = context;
    }

    public void a(com.tencent.msdk.dns.a.c.a remoteConfigProvider) {
        mConfig = remoteConfigProvider;
    }

    public boolean a(String openId) {
        if (TextUtils.isEmpty(openId)) {
            return false;
        }
        com.tencent.msdk.dns.base.d.a.a("openId: %s", openId);
        return true;
    }

    public String b(final String domain) {
        String v4 = "0";
        String v6 = "0";
        if (mContext == null) {
            com.tencent.msdk.dns.base.d.a.a("not initialised, %s not resolved", domain);
        } else if (TextUtils.isEmpty(domain)) {
            com.tencent.msdk.dns.base.d.a.a("empty domain, not resolved");
        } else {
            com.tencent.msdk.dns.a.c.a config = mConfig;
            int timeout = config == null ? mTimeoutMs : config.getInt("httpdns.timeout", mTimeoutMs);
            FutureTask<InetAddress[]> lookup = new FutureTask<>(() -> InetAddress.getAllByName(domain));
            Thread thread = new Thread(lookup, "HttpDnsLookup");
            thread.setDaemon(true);
            thread.start();
            try {
                for (InetAddress ip : lookup.get(timeout, TimeUnit.MILLISECONDS)) {
                    if (ip instanceof Inet4Address && "0".equals(v4)) {
                        v4 = ip.getHostAddress();
                    } else if (ip instanceof Inet6Address && "0".equals(v6)) {
                        v6 = ip.getHostAddress();
                    }
                }
            } catch (Exception e) {
                com.tencent.msdk.dns.base.d.a.a("lookup of %s failed: %s", domain, e);
            }
        }
        String answer = v4 + ";" + v6;
        if (mDebug) {
            com.tencent.msdk.dns.base.d.a.a("[Test]%s: %s", domain, answer);
        }
        return answer;
    }
}
