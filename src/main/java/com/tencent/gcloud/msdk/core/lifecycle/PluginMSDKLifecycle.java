/*
 * create rebuilds the observer list from scratch. It tries the three names in order and keeps each
 * class that exists, builds with a no-arg constructor and is an ILifeCycle. An absent class is
 * logged at debug level; any other failure is logged as an error. observers returns a copy, so
 * callers can iterate it while create runs on another thread.
 */
package com.tencent.gcloud.msdk.core.lifecycle;

import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-ins' lifecycle observers, com.tencent.gcloud.msdk.&lt;name&gt;LifeCycleObserver for
 * the channels and the deep link; those present in the build are made at each start of the core.
 */
public class PluginMSDKLifecycle {
    private static final String[] OBSERVERS = {"QQ", "WeChat", "Scheme"};
    private static final List<ILifeCycle> sObservers = new ArrayList<>();

    public static synchronized void create() {
        // Cleared first so that a second create does not add each observer twice.
        sObservers.clear();
        for (String name : OBSERVERS) {
            String className = "com.tencent.gcloud.msdk." + name + "LifeCycleObserver";
            try {
                sObservers.add((ILifeCycle) Class.forName(className).getConstructor().newInstance());
                MSDKLog.d("lifecycle observer " + className + " added");
            } catch (ClassNotFoundException e) {
                MSDKLog.d("no lifecycle observer " + className);
            } catch (Exception e) {
                MSDKLog.e("lifecycle observer " + className + " can't be built : " + e);
            }
        }
    }

    public static synchronized List<ILifeCycle> observers() {
        // The copy is taken under the lock, so later changes by create don't show in a list
        // already handed out.
        return new ArrayList<>(sObservers);
    }

    public static String formatString(Object ret) {
        return String.valueOf(ret);
    }
}
