package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the engine is not served and is not rebuilt). It holds only the
 * member these plug-ins read: the activity Unity runs in.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
