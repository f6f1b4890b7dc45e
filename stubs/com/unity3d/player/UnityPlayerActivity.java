package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayerActivity, used only to build and test the plug-in; the game
 * brings the real class. A plain Activity with nothing of the engine.
 */
public class UnityPlayerActivity extends Activity {
}
