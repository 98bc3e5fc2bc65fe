// Stand-in for Unity's player, which is not rebuilt here: only what this library calls.
package com.unity3d.player;

import android.app.Activity;

/**
 * Nothing here sets currentActivity, so tests assign it; Unity's player sets it itself.
 */
public class UnityPlayer {

    /**
     * The activity that the game runs in.
     */
    public static Activity currentActivity;
}
