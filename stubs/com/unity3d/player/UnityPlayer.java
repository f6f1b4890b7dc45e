package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, used only to build and test the plug-in; the game brings the
 * real class. It hands no message to an engine, it only logs each one under the tag "UnityPlayer".
 */
public class UnityPlayer {
    /**
     * Logs the message as "gameObject.methodName: message".
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
