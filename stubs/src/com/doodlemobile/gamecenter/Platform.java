/*
 * Stand-in for Doodle Mobile's game center, which shows its feature banner and full-screen promotion
 * over the game. Its handler keeps what the messages show or hide, and logs it instead of drawing.
 */
package com.doodlemobile.gamecenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class Platform {
	private static final String TAG = "Platform";
	private static Activity activity;
	private static Handler handler;
	private static boolean fullScreenSmallShowing;

	public static void setFull_Admob_ID(String admobId) {
		Log.i(TAG, "full-screen ad unit " + admobId);
	}

	public static void onCreate(Activity host, boolean option1, boolean option2) {
		activity = host;
		fullScreenSmallShowing = false;
		handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 5:
					Log.i(TAG, "feature banner shown in " + msg.obj);
					break;
				case 6:
					Log.i(TAG, "feature banner hidden");
					break;
				case 9:
					fullScreenSmallShowing = true;
					Log.i(TAG, "full-screen promotion shown");
					break;
				case 16:
					fullScreenSmallShowing = false;
					Log.i(TAG, "full-screen promotion dismissed");
					break;
				}
			}
		};
		Log.i(TAG, "onCreate " + option1 + " " + option2);
	}

	public static void onStart() {
		Log.i(TAG, "onStart");
	}

	public static void onStop() {
		Log.i(TAG, "onStop");
	}

	public static void onPause() {
		Log.i(TAG, "onPause");
	}

	public static void onResume() {
		Log.i(TAG, "onResume");
	}

	public static void onDestroy() {
		activity = null;
		Log.i(TAG, "onDestroy");
	}

	public static Activity getActivity() {
		return activity;
	}

	public static Handler getHandler(Activity host) {
		return handler;
	}

	public static boolean isFullScreenSmallShowing() {
		return fullScreenSmallShowing;
	}
}
