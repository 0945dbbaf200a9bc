/*
 * Initialises an HttpDnsService with the application context, a channel name, a flag and 2000,
 * sets an open id, and prints what getAddrByName returns for each name.
 */
package com.tencent.gcloud.httpdns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;

/** Does the engine plug-in host's part: creates the service, inits it, resolves four names, the last empty. */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsExample {
    @Test
    public void resolve() throws Exception {
        // Android log output goes to standard out so the service's log lines print next to the
        // results.
        ShadowLog.stream = System.out;
        IHttpDnsService service = new HttpDnsService();
        service.init(RuntimeEnvironment.getApplication(), "example-channel", true, 2000);
        System.out.println("setOpenId: " + service.setOpenId("example-open-id"));
        // The local host name is read at run time; .invalid is a reserved top-level domain that
        // does not resolve, and the empty string covers the empty-input case.
        for (String name : new String[]{"localhost", InetAddress.getLocalHost().getHostName(), "no-such-host.invalid", ""}) {
            System.out.println(name + " -> " + service.getAddrByName(name));
        }
    }
}
