/*
 * Stand-in for the WeChat SDK's event handler (obfuscated name g.d): gets the requests and
 * responses that handleIntent reads from the WeChat app's Intents.
 */
package com.tencent.a.a.g;

public interface d {
    void onReq(com.tencent.a.a.c.a req);

    void onResp(com.tencent.a.a.c.b resp);
}
