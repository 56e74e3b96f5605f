/*
 * Stand-in for Unity Ads 1.x: init "fetches" one video at once, and show plays it through the
 * listener's callbacks instead of showing an ad.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.util.Log;

public class UnityAds {
	private static final String TAG = "UnityAds";
	private static Activity activity;
	private static IUnityAdsListener listener;
	private static boolean videoReady;

	public static void init(Activity host, String gameId, IUnityAdsListener adsListener) {
		activity = host;
		listener = adsListener;
		videoReady = true;
		Log.i(TAG, "init " + gameId + ": video fetched");
		listener.onFetchCompleted();
	}

	public static void setListener(IUnityAdsListener adsListener) {
		listener = adsListener;
	}

	public static void changeActivity(Activity host) {
		activity = host;
	}

	public static boolean canShow() {
		return videoReady && activity != null && listener != null;
	}

	public static boolean show() {
		if (!canShow()) {
			return false;
		}
		Log.i(TAG, "playing video in " + activity);
		listener.onShow();
		listener.onVideoStarted();
		listener.onVideoCompleted("rewardedVideo", true);
		listener.onHide();
		return true;
	}
}
