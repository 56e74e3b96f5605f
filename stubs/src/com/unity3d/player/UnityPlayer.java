/* Stand-in for Unity's player: UnitySendMessage logs the message that it would hand to the game's scripts. */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String text) {
		Log.i("UnityPlayer", gameObject + "." + method + "(" + text + ")");
	}
}
