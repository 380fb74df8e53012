// Stand-in for Unity's player, the engine that hosts this plug-in and isn't rebuilt here: only the
// members that the plug-in uses. UnitySendMessage logs what the named game object would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
