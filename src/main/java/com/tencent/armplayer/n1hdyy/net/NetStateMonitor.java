/*
 * Keeps the type of the active network and reports changes of it to its listeners. createInstance
 * records the current type, then registers for connectivity broadcasts on the application context.
 * Each broadcast works out the type again, and only a changed type updates mNetType and reaches
 * the listeners. No network is reported as none, mobile as mobile, and every other connected type
 * as wifi.
 */
package com.tencent.armplayer.n1hdyy.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.edu.arm.player.log.ARMLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the connectivity broadcasts of the system and tells its listeners when the active
 * network turns to wifi, to mobile data or to none.
 */
public class NetStateMonitor extends BroadcastReceiver {
    private static final String TAG = "NetStateMonitor";
    public static final int NET_NONE = -1;

    /**
     * A copy-on-write list lets listeners be added while onReceive iterates, since the loop walks
     * a snapshot.
     */
    private final List<INetStateListener> mListeners = new CopyOnWriteArrayList<>();
    private int mNetType;

    public static NetStateMonitor createInstance(Activity activity) {
        Context context = activity.getApplicationContext();
        NetStateMonitor monitor = new NetStateMonitor();
        // The type is stored before registering, so a first broadcast that shows the same network
        // calls no listener.
        monitor.mNetType = netType(context);
        context.registerReceiver(monitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return monitor;
    }

    public void addNetStateListener(INetStateListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = netType(context);
        if (type == mNetType) {
            return;
        }
        // The old type is kept before overwriting, so wifi and mobile listeners learn what the
        // network was, e.g. -1 when coming back from no network.
        int old = mNetType;
        mNetType = type;
        ARMLog.d(TAG, "network %d -> %d", old, type);
        for (INetStateListener listener : mListeners) {
            if (type == NET_NONE) {
                listener.onNet2None();
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                listener.onNet2Mobile(old);
            } else {
                listener.onNet2Wifi(old);
            }
        }
    }

    private static int netType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null or disconnected active network gives NET_NONE (-1); otherwise the
        // ConnectivityManager type, e.g. TYPE_WIFI is 1 and TYPE_MOBILE is 0.
        return info != null && info.isConnected() ? info.getType() : NET_NONE;
    }
}
