/*
 * Stand-in for the Unity engine's UnityPlayerNativeActivity (the game's main activity): a plain
 * empty Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
