/* Stand-in for Unity Ads 1.x's listener: the callbacks that the host activity receives. */
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onFetchCompleted();
	void onFetchFailed();
	void onHide();
	void onShow();
	void onVideoStarted();
	void onVideoCompleted(String itemKey, boolean completed);
}
