package com.unity3d.player;

import android.util.Log;

/** Stand-in for Unity's UnityPlayer (Unity is not here): logs, under the tag "Unity", what a game
 * object would receive, so that a run shows it and a test can read it. */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
