package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player (the engine is not rebuilt): it only holds the activity
 * that the engine runs in, which plugins reach through currentActivity.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
