/*
 * Runs HttpDnsService lookups and checks both the answer string and the monitor event that each
 * lookup reports through the shadowed JNI wrapper. Every event is appended to
 * ShadowJniWrapper.REPORTED, and the tests read its last entry. Other tests check that the
 * reporter drops an event with a null value for a numeric key, that remote config values come from
 * the shadowed core, and that a service started in test mode sends its lookup log line to the
 * Unity engine as a printed message.
 */
package com.tencent.gcloud.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.gcloud.httpdns.config.GCloudCoreRemoteConfigProvider;
import com.tencent.gcloud.httpdns.report.GCloudCoreReporter;
import com.tencent.gcloud.httpdns.test.ShadowJniWrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsServiceTest {

    /**
     * The newest event reported through the shadow; this throws if nothing has been reported yet.
     */
    private static String lastReport() {
        List<String> reported = ShadowJniWrapper.REPORTED;
        return reported.get(reported.size() - 1);
    }

    @Test
    public void lookupAnswersV4V6AndReportsEachOutcome() {
        HttpDnsService service = new HttpDnsService();
        service.init(RuntimeEnvironment.getApplication(), "dns-id", "dns-key", "AES", false, 2000);
        assertTrue(service.setOpenId("open-id"));

        String ip = service.getAddrByName("localhost");
        // A lookup answers "v4;v6". Here the IPv4 loopback address comes first, followed by the
        // separator.
        assertTrue(ip, ip.startsWith("127.0.0.1;"));
        String event = lastReport();
        assertTrue(event, event.contains("env=3, event=monitor"));
        // Field 100100 is 1 for a lookup that resolved and 0 for one that failed, as the next two
        // lookups show.
        assertTrue(event, event.contains("100100=1,"));
        assertTrue(event, event.contains("110103=localhost, 110104=" + ip + ","));

        // An unresolvable name answers "0;0" for both address families and still reports an event.
        assertEquals("0;0", service.getAddrByName("no-such-host.invalid"));
        event = lastReport();
        assertTrue(event, event.contains("100100=0,"));
        assertTrue(event, event.contains("110104=0;0,"));

        // An empty name is treated like a failed lookup, not rejected before the lookup.
        assertEquals("0;0", service.getAddrByName(""));
        assertTrue(lastReport(), lastReport().contains("100100=0,"));
    }

    @Test
    public void anEventWithoutANumberForANumericKeyIsNotReported() {
        Map<String, String> event = new HashMap<>();
        event.put(GCloudCoreReporter.GCLoudCoreEventKey.METHOD_NAME, "getAddrByName");
        event.put(GCloudCoreReporter.GCLoudCoreEventKey.DURATION, null);
        int reported = ShadowJniWrapper.REPORTED.size();
        // A null value under the duration key makes reportEvent return false, and nothing is
        // appended to the shadow's list.
        assertFalse(GCloudCoreReporter.reportEvent(GCloudCoreReporter.Environment.RELEASE, "monitor", event));
        assertEquals(reported, ShadowJniWrapper.REPORTED.size());
    }

    @Test
    public void configComesFromTheCoreAndTestLogLinesReachTheEngine() {
        GCloudCoreRemoteConfigProvider config = new GCloudCoreRemoteConfigProvider();
        // 3000 comes from the core's config and replaces the default of 1. An absent key falls
        // back to the given default.
        assertEquals(3000, config.getInt("httpdns.timeout", 1));
        assertEquals("none", config.getString("absent", "none"));

        // System.out is captured because messages to the engine are printed there. It is restored
        // in finally so a failed lookup cannot leave later tests printing into the buffer.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            HttpDnsService service = new HttpDnsService();
            service.init(RuntimeEnvironment.getApplication(), "channel", true, 2000);
            service.getAddrByName("localhost");
        } finally {
            System.setOut(original);
        }
        int sent = 0;
        for (String line : out.toString().split("\n")) {
            // Only lines with the UnityPlayer prefix are messages to the engine. Each must be the
            // test-log callback carrying the localhost answer.
            if (line.startsWith(UnityPlayer.PREFIX)) {
                assertTrue(line, line.startsWith(UnityPlayer.PREFIX + "HTTPDNSCallbackGameObj.OnTestLog(localhost: 127.0.0.1;"));
                sent++;
            }
        }
        // The test log must have reached the engine at least once.
        assertFalse(out.toString(), sent == 0);
    }
}
