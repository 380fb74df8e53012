// Stand-in for Unity's player activity, the game's screen: it sets UnityPlayer.currentActivity when
// created, as Unity's player does, and shows nothing.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
