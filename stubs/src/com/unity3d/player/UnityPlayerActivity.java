/* Stand-in for Unity's player activity, which runs the game's engine view. Here it is a plain Activity. */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
