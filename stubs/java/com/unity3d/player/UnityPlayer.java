package com.unity3d.player;

/**
 * Stand-in for Unity's player, the host that loads this plug-in: it is not on these machines.
 * UnitySendMessage prints each message as one line, receiver.method(message), instead of
 * delivering it to a GameObject.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String receiver, String method, String message) {
        System.out.println(receiver + "." + method + "(" + message + ")");
    }
}
