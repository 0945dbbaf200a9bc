/*
 * Picks out messages given to println that start with "[Test]", strips that prefix, passes the
 * rest to a.a and sends it as an "OnTestLog" Message through Platform.get(). Any other message,
 * and a null message, is ignored.
 */
package com.tencent.gcloud.httpdns.test;

import com.tencent.gcloud.httpdns.platform.Message;
import com.tencent.gcloud.httpdns.platform.Platform;
import com.tencent.msdk.dns.base.d.a;
import com.tencent.msdk.dns.base.d.b;

public final class TestLogPublisher implements b
{
    private static final int TEST_LOG_PREFIX_LENGTH = "[Test]".length();

    @Override
    public void println(int level,
                        String tag,
                        String msg,
                        Throwable throwable)
    {
        if (msg == null)
        {
            return;
        }

        if (!msg.startsWith("[Test]"))
        {
            return;
        }

        // The prefix is 6 characters, so "[Test]ping" becomes "ping".
        String testLog = msg.substring(TEST_LOG_PREFIX_LENGTH);
        a.a("testLog: %s", testLog);

        Message rspMessage = new Message("OnTestLog", testLog, false);
        Platform.get().sendMessage(rspMessage);
    }
}
