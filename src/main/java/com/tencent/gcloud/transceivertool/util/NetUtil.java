/*
 * Gathers network facts about the device and runs small echo probes over UDP and TCP. Every method
 * catches its own exceptions, logs them at error level through LogUtil and returns whatever it had
 * gathered by then, so callers get a default or a short list rather than an exception. The two
 * probes share the ms helper and return lists whose first entry is the connect time and whose
 * later entries are "send;reply" millisecond pairs, one per packet. A reply of "0" means no full
 * echo arrived before the socket timeout, so a lost packet can be told apart from a slow one.
 */
package com.tencent.gcloud.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/** Network facts and probes of the transceiver. */
public class NetUtil {

    /** @return the IP versions the device has a global address for: "4", "6", "46", or "" */
    public static String getNetworkProtocol() {
        boolean v4 = false;
        boolean v6 = false;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLinkLocalAddress() || addr.isLoopbackAddress()) {
                        continue;
                    }
                    // The flags are OR-ed in, so one address of a kind on any interface is enough
                    // and the order of the scan does not matter.
                    v4 |= addr instanceof Inet4Address;
                    v6 |= addr instanceof Inet6Address;
                }
            }
        } catch (Exception e) {
            // Flags set before the exception are kept, so the result can be partial.
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.getNetworkProtocol] " + e);
        }
        // The v4 digit always comes first: both kinds give "46", never "64"; IPv6 alone gives "6".
        return (v4 ? "4" : "") + (v6 ? "6" : "");
    }

    /** @return the active network's type: "wifi", "mobile", "other", or "none" */
    public static String getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // No active network and a disconnected one both give "none", the same value the
            // failure path returns.
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            // Any other connected type, such as ethernet, gives "other".
            return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.getNetworkState] " + e);
            return "none";
        }
    }

    /** @return the addresses the device's resolver gives for host (IP literals), empty if none */
    public static ArrayList<String> getIPByLocalDns(String host) {
        ArrayList<String> ips = new ArrayList<>();
        try {
            // An IP literal comes back as itself without a lookup; an unknown host throws before
            // anything is added, so the list is empty.
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                ips.add(addr.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.getIPByLocalDns] " + host + ": " + e);
        }
        return ips;
    }

    /**
     * Sends content count times over UDP to ip:port and waits for each reply.
     * @return [connect time, then "send ms;reply ms" a packet, reply "0" when none came]
     */
    public static ArrayList<String> sendUDPClient(String ip, String port, int count, String content) {
        ArrayList<String> ret = new ArrayList<>();
        // Encoded once and reused for every packet; its length also sizes the reply buffer.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Bounds each receive, in milliseconds, so a lost reply costs at most this long per
            // packet.
            socket.setSoTimeout(ConfigConsts.MAX_HTTPTIME);
            // The timer starts before getByName, so the first entry includes resolving ip; UDP
            // connect sends nothing and only fixes the peer for the address-less packets below.
            long begin = System.nanoTime();
            // A non-numeric port throws here and the outer catch returns an empty list.
            socket.connect(new InetSocketAddress(InetAddress.getByName(ip), Integer.parseInt(port)));
            ret.add(ms(begin));
            for (int i = 0; i < count; i++) {
                long start = System.nanoTime();
                String send = null;
                // Stays "0" if receive times out, giving a pair such as "0.120;0".
                String recv = "0";
                try {
                    socket.send(new DatagramPacket(bytes, bytes.length));
                    send = ms(start);
                    // Neither the length nor the content of the reply is checked; any datagram
                    // from the peer counts as the echo.
                    DatagramPacket reply = new DatagramPacket(new byte[bytes.length + 1], bytes.length + 1);
                    socket.receive(reply);
                    recv = ms(start);
                } catch (Exception e) {
                    // send is still null only when send() itself threw, so the time up to the
                    // failure is recorded instead.
                    if (send == null) {
                        send = ms(start);
                    }
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetUtil.sendUDPClient] %s:%s packet %d: %s", ip, port, i, e));
                }
                // Both times run from the same start, so a pair like "0.120;35.402" means the echo
                // came about 35 ms after the send began.
                ret.add(send + ";" + recv);
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetUtil.sendUDPClient] %s:%s %s", ip, port, e));
        }
        return ret;
    }

    /**
     * Connects over TCP to ip:port, then sends content count times and reads each echo.
     * @return [connect time ("-1" if refused), then "send ms;reply ms" a packet, reply "0" when none came]
     */
    public static ArrayList<String> sendTCPClient(String ip, String port, int count, String content) {
        ArrayList<String> ret = new ArrayList<>();
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Created unconnected so that connect can be given a timeout.
        try (Socket socket = new Socket()) {
            long begin = System.nanoTime();
            try {
                socket.connect(new InetSocketAddress(InetAddress.getByName(ip), Integer.parseInt(port)), ConfigConsts.MAX_HTTPTIME);
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetUtil.sendTCPClient] connect %s:%s %s", ip, port, e));
                // "-1" stands for any connect failure: refused, timed out, unresolvable host or
                // bad port.
                ret.add("-1");
                return ret;
            }
            ret.add(ms(begin));
            // Set after connect, so it bounds each read but not the connect.
            socket.setSoTimeout(ConfigConsts.MAX_HTTPTIME);
            InputStream in = socket.getInputStream();
            for (int i = 0; i < count; i++) {
                long start = System.nanoTime();
                String send = null;
                String recv = "0";
                try {
                    socket.getOutputStream().write(bytes);
                    socket.getOutputStream().flush();
                    // Measures only write and flush into the local stack, not delivery.
                    send = ms(start);
                    int got = 0;
                    // TCP may split the echo over several reads, so bytes are counted until as
                    // many as were sent have arrived; they are read into fresh buffers and never
                    // compared. With empty content the loop is skipped and the reply time is
                    // recorded at once.
                    while (got < bytes.length) {
                        int len = in.read(new byte[bytes.length - got]);
                        // The peer closed the stream; got stays short and the reply stays "0".
                        if (len < 0) {
                            break;
                        }
                        got += len;
                    }
                    if (got == bytes.length) {
                        recv = ms(start);
                    }
                } catch (Exception e) {
                    if (send == null) {
                        send = ms(start);
                    }
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetUtil.sendTCPClient] %s:%s packet %d: %s", ip, port, i, e));
                }
                ret.add(send + ";" + recv);
            }
        } catch (Exception e) {
            // Reached when setup after connect fails, such as getInputStream; entries already
            // added are returned.
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetUtil.sendTCPClient] %s:%s %s", ip, port, e));
        }
        return ret;
    }

    /** Milliseconds since a System.nanoTime() value, with three decimals. */
    private static String ms(long startNanos) {
        // Locale.US keeps a dot as the decimal mark; for example 1,234,567 ns gives "1.235".
        return String.format(Locale.US, "%.3f", (System.nanoTime() - startNanos) / 1e6);
    }
}
