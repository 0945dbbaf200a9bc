/*
 * Stand-in for the Unity engine's player, the host behind the HTTP DNS message channel: each
 * message sent to a game object is printed as "[UnitySendMessage] object.method(body)".
 */
package com.unity3d.player;

public class UnityPlayer {
    public static final String PREFIX = "[UnitySendMessage] ";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(PREFIX + gameObject + "." + method + "(" + message + ")");
    }
}
