/*
 * Stand-in for the WeChat SDK's QR-code sign-in (not named in the code, so given plain names here).
 * WeChat is a sign-in service that is not rebuilt here. auth() draws a QR code (zxing) of a
 * sign-in link made from the request and a new session id; the phone's part is played by
 * scan() and confirm() with the text read from that code. Events reach the listener on the
 * main thread.
 */
package com.tencent.a.a.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class QRCodeAuth {
    public interface Listener {
        void onQRCode(Bitmap image);

        void onScanned();

        /** errCode 0 with the auth code and the user's open id, or -4 denied */
        void onFinish(int errCode, String authCode, String openId);
    }

    private static final int SIZE = 240;
    private static final Map<String, Listener> sSessions = new HashMap<>();
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /** Starts a session; false when the request lacks a part or no code can be drawn. */
    public static synchronized boolean auth(String appId, String scope, String nonce, String timestamp,
                                            String signature, final Listener listener) {
        if (isEmpty(appId) || isEmpty(scope) || isEmpty(nonce) || isEmpty(timestamp) || isEmpty(signature)) {
            return false;
        }
        String session = UUID.randomUUID().toString();
        String text = new Uri.Builder().scheme("weixin").authority("qrconnect").appendQueryParameter("appid", appId)
                .appendQueryParameter("scope", scope).appendQueryParameter("noncestr", nonce)
                .appendQueryParameter("timestamp", timestamp).appendQueryParameter("signature", signature)
                .appendQueryParameter("session", session).build().toString();
        final Bitmap image;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            image = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return false;
        }
        sSessions.put(session, listener);
        sMain.post(() -> listener.onQRCode(image));
        return true;
    }

    /** Ends the sessions of this listener (the window closed). */
    public static synchronized void stop(Listener listener) {
        sSessions.values().removeIf(l -> l == listener);
    }

    /** The phone scanned the code with this text; false for an unknown or ended session. */
    public static synchronized boolean scan(String text) {
        final Listener listener = sSessions.get(Uri.parse(text).getQueryParameter("session"));
        if (listener == null) {
            return false;
        }
        sMain.post(listener::onScanned);
        return true;
    }

    /** The user on the phone allowed the sign-in as openId, or refused it (null). */
    public static synchronized boolean confirm(String text, final String openId) {
        final Listener listener = sSessions.remove(Uri.parse(text).getQueryParameter("session"));
        if (listener == null) {
            return false;
        }
        final String code = openId == null ? null : UUID.randomUUID().toString().replace("-", "");
        sMain.post(() -> listener.onFinish(openId == null ? -4 : 0, code, openId));
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
