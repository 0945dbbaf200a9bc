/*
 * Builds the class name from kind and channel: kind "Login" with channel "QQ" gives
 * com.tencent.gcloud.msdk.login.QQLogin. One instance per class name is cached until reset clears
 * the cache. Lookup, building and caching all run under the class lock, so concurrent callers
 * share one instance. The type check also runs on cached instances, so a plug-in of the wrong type
 * answers null but stays cached.
 */
package com.tencent.gcloud.msdk.core;

import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.HashMap;

/**
 * Finds a channel's plug-in by name, com.tencent.gcloud.msdk.&lt;kind lower case&gt;.&lt;channel&gt;&lt;kind&gt;
 * (login.QQLogin, friend.QQFriend, group.QQGroup), built with its (String seqID) constructor or
 * else its no-arg one, once for each start of the core.
 */
public class MSDKPluginManager {
    private static final HashMap<String, Object> sPlugins = new HashMap<>();

    public static synchronized void reset() {
        sPlugins.clear();
    }

    public static synchronized <T> T getPlugin(String kind, String channel, Class<T> type, String seqID) {
        if (channel == null || channel.isEmpty()) {
            MSDKLog.e("[ " + seqID + " ] no channel given for " + kind);
            return null;
        }
        String className = "com.tencent.gcloud.msdk." + kind.toLowerCase() + "." + channel + kind;
        Object plugin = sPlugins.get(className);
        if (plugin == null) {
            try {
                Class<?> cls = Class.forName(className);
                try {
                    // The seqID constructor is tried first, and only a missing one falls back to
                    // the no-arg constructor. The instance is built with the first caller's seqID;
                    // later callers get that cached object.
                    plugin = cls.getConstructor(String.class).newInstance(seqID);
                } catch (NoSuchMethodException e) {
                    plugin = cls.getConstructor().newInstance();
                }
                sPlugins.put(className, plugin);
            } catch (ClassNotFoundException e) {
                MSDKLog.e("[ " + seqID + " ] no plug-in " + className);
                return null;
            } catch (Exception e) {
                MSDKLog.e("[ " + seqID + " ] plug-in " + className + " can't be built : " + e);
                return null;
            }
        }
        if (!type.isInstance(plugin)) {
            MSDKLog.e("[ " + seqID + " ] plug-in " + className + " is no " + type.getSimpleName());
            return null;
        }
        return type.cast(plugin);
    }
}
