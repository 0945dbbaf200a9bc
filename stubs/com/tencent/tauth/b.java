/*
 * Stand-in for the QQ SDK's reply listener (obfuscated name b, as the code calls it); the QQ SDK
 * is a sign-in service that is not rebuilt here.
 */
package com.tencent.tauth;

public interface b {
    void onComplete(Object response);

    void onError(d error);

    void onCancel();
}
