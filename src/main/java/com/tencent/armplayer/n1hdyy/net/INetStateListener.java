package com.tencent.armplayer.n1hdyy.net;

/**
 * Told when the active network changes; old is the ConnectivityManager type before the change
 * (NetStateMonitor.NET_NONE when there was none).
 */
public interface INetStateListener {
    void onNet2Wifi(int old);

    void onNet2Mobile(int old);

    void onNet2None();
}
