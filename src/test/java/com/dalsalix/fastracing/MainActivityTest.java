/*
 * Runs MainActivity under Robolectric with SDK stubs that log instead of acting, and checks its
 * lifecycle and script-called methods through those logs, toasts, started intents and a private
 * field. Private methods are found and invoked by reflection, and the main looper is idled after
 * each call so that posted work has run before the assertions. The billing tests bind the
 * UnpaidStore stub as Google Play's service: buys are cancelled unless a test calls pay, and items
 * are owned only after own.
 */
package com.dalsalix.fastracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.android.vending.billing.UnpaidStore;
import com.doodlemobile.gamecenter.Platform;
import com.doodlemobile.gamecenter.moregames.MoreGamesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** MainActivity as Android starts it and as the game's scripts call it, private methods too. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String INTERRUPTED = "Purchase interrupted. If money charged, reopen the game.";
	private final Application app = RuntimeEnvironment.getApplication();
	private UnpaidStore store;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void launch(boolean withStore) {
		if (withStore) {
			store = new UnpaidStore(app);
			// Makes bindService for this component connect to the store. Without it, buying ends
			// as not supported, as the no-service test expects.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Calls a method as Unity's bridge does, then runs what it posted. */
	private Object call(String name, Object... args) throws Exception {
		// Takes the first declared method with that name, so overloads are not told apart and the
		// arguments must fit that method.
		for (Method m : MainActivity.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				Object result = m.invoke(activity, args);
				// Runs what the call posted, such as IabHelper's queries and Platform's messages,
				// before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private boolean logged(String tag, String text) {
		// Matches whole messages for one tag; logs build up within a test unless ShadowLog.reset
		// clears them.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(text));
	}

	private boolean adFree() throws Exception {
		Field f = MainActivity.class.getDeclaredField("isAdFreeBoolean");
		f.setAccessible(true);
		return f.getBoolean(activity);
	}

	@Test
	public void launchShowsLoadingSetsUpSdksAndLifecycleReachesThem() throws Exception {
		launch(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fake_loading).getVisibility());
		assertFalse(adFree());
		assertTrue(logged("Platform", "feature banner hidden"));
		assertTrue(logged("TapjoyConnect", "connect asked for app YOUR_TAPJOY_APP_ID"));
		assertTrue(logged("UnityPlayer", "GameManager.onFetchCompleted()"));
		assertTrue(logged("FlurryAgent", "session started with key YOUR_FLURRY_API_KEY"));
		assertTrue(logged("Platform", "onResume"));
		// Binds the store, so destroy has a connection to release; the single unbound connection
		// shows it was released once.
		call("creatBilling");
		controller.pause().stop().destroy();
		assertTrue(logged("Platform", "onStop"));
		assertTrue(logged("FlurryAgent", "session ended"));
		assertNull(Platform.getActivity());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void hideLoadingHidesTheOverlay() throws Exception {
		launch(false);
		call("internalHideFakeLoading");
		assertEquals(View.GONE, activity.findViewById(R.id.fake_loading).getVisibility());
	}

	@Test
	public void rateOpensTheMarketOrSaysItDoesNotWork() throws Exception {
		launch(false);
		call("internalDirectToMarket");
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.dalsalix.fastracing", market.getDataString());
		// From here on, starting an activity that nothing resolves throws, so the second call
		// takes the toast branch.
		shadowOf(app).checkActivities(true);
		call("internalDirectToMarket");
		assertEquals("Market Not Work", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreGamesStartsItsScreen() throws Exception {
		launch(false);
		call("internalDirectToMoreGame");
		assertEquals(MoreGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void featureBannerShowsAtTopOrBottomAndHides() throws Exception {
		launch(false);
		call("internalShowFeatureView");
		// The rects imply an 800 by 480 screen: the banner spans x 400 to 800 and is 75 high, so
		// at the bottom it starts at 480 - 75 = 405.
		assertTrue(logged("Platform", "feature banner shown in Rect(400, 0 - 800, 75)"));
		call("internalShowFeatureView1");
		assertTrue(logged("Platform", "feature banner shown in Rect(400, 405 - 800, 480)"));
		// Launch already logged a hidden banner, so the log is cleared to prove that this call
		// hides it.
		ShadowLog.reset();
		call("internalHideFeatureView");
		assertTrue(logged("Platform", "feature banner hidden"));
	}

	@Test
	public void fullScreenPromotionTakesTheKeyUntilDismissed() throws Exception {
		launch(false);
		call("internalShowFullScreen");
		assertTrue(Platform.isFullScreenSmallShowing());
		// While the promotion shows, the key is taken; the dismissal takes effect only once the
		// main looper runs, and after that the key is not taken.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Platform.isFullScreenSmallShowing());
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		call("internalShowFullScreen");
		call("internalDisableFullScreen");
		assertFalse(Platform.isFullScreenSmallShowing());
	}

	@Test
	public void adFreeIsStoredAndReadBackOnlyAsTrue() throws Exception {
		launch(false);
		call("iapAddFree");
		assertTrue(adFree());
		launch(false);
		assertTrue(adFree());
		// A string stored under the key, even TRUE, is not read as ad-free.
		app.getSharedPreferences("IAP_PACK_NAME", 0).edit().putString("IAP_ADD_FREE", "TRUE").commit();
		launch(false);
		assertFalse(adFree());
	}

	@Test
	public void rewardedVideoReportsWhetherItCompleted() throws Exception {
		launch(false);
		assertEquals(true, call("canShowUnityAds"));
		call("internalShowUnityAds");
		assertTrue(logged("UnityPlayer", "GameManager.onVideoCompleted(TRUE)"));
		// Called directly to cover an incomplete video, which the stub's show never produces.
		activity.onVideoCompleted("rewardedVideo", false);
		assertTrue(logged("UnityPlayer", "GameManager.onVideoCompleted(FALSE)"));
	}

	@Test
	public void toastElapsedTimeAndAnalyticsEvent() throws Exception {
		long before = System.currentTimeMillis();
		launch(false);
		call("internalShowTotal", "Lap 2");
		assertEquals("Lap 2", ShadowToast.getTextOfLatestToast());
		Thread.sleep(30);
		float elapsed = (Float) call("internalGetLeftTime");
		// The value is milliseconds since launch: at least the 30 slept, at most the wall time
		// since before launch.
		assertTrue(elapsed >= 30 && elapsed <= System.currentTimeMillis() - before);
		call("flurrySendMap", "race", "track", "desert");
		assertTrue(logged("FlurryAgent", "event race {track=desert}"));
	}

	@Test
	public void unpaidBuyIsInterruptedAndDisposeUnbinds() throws Exception {
		launch(true);
		call("creatBilling");
		// The store answers the buy as cancelled, so the purchase listener is told at once and the
		// activity shows the interrupted text.
		call("callBilling", "fastracing_199");
		assertEquals(INTERRUPTED, ShadowToast.getTextOfLatestToast());
		call("consumeFinished", "fastracing_199");
		// Consuming after no purchase adds no toast.
		assertEquals(1, ShadowToast.shownToastCount());
		call("dispose");
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void withoutABillingServiceBuyingIsNotSupported() throws Exception {
		launch(false);
		call("creatBilling");
		call("callBilling", "fastracing_199");
		assertEquals("Not support.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchasesWhoseSignatureDoesNotVerifyAreNeitherConsumedNorReported() throws Exception {
		String data = "{\"productId\":\"fastracing_199\",\"purchaseToken\":\"token-1\"}";
		launch(true);
		// This signature does not verify against the app's key, so the item must stay owned and go
		// unreported.
		store.own(data, "c2lnbmF0dXJl");
		// Lets the one buy below reach the purchase screen.
		store.pay();
		call("creatBilling");
		call("callBilling", "fastracing_199");
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// Feeds the purchase screen's own intent back as a paid result.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, paid);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(INTERRUPTED, ShadowToast.getTextOfLatestToast());
		// The store still owns the item, so nothing consumed it.
		assertEquals(1, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
		assertFalse(logged("UnityPlayer", "GameManager.onConsumeFinished(fastracing_199)"));
	}
}
