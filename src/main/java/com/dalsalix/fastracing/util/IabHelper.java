/*
 * Binds to Google Play's billing service, reports whether it supports one-time items, then lists
 * owned items, starts purchases and consumes them, checking each purchase's RSA signature against
 * the app's public key before passing it on. startSetup must come first: its connection stores the
 * bound service in mService, which the other calls read and which onServiceDisconnected and
 * dispose clear. Inventory queries and consumes are posted to the main thread and answer through
 * their listeners. A purchase spans two calls: launchPurchaseFlow records the request code and
 * listener, and handleActivityResult, fed the activity's result, verifies the data and answers
 * that listener once.
 */
package com.dalsalix.fastracing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3) for one-time items. Every purchase is
 * checked against the app's public key before it is handed on.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, unlike the service's codes used here, so
	 * IabResult.isSuccess treats each of them as a failure.
	 */
	public static final int IABHELPER_ERROR = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Tied to the main looper, so posted queries, consumes and the failed-bind callback run on the
	 * main thread after the calling method has returned.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * These two fields track the one purchase in flight; a second launchPurchaseFlow before the
	 * first result replaces both.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// asInterface gives null for a null binder, which leaves the result at billing
				// unavailable; onNullBinding relies on this.
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service.");
				try {
					if (mService != null) {
						// The service's own answer becomes the result code, and 0 makes isSuccess
						// true.
						result = new IabResult(mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP), "Setup.");
					}
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, e.toString());
				}
				logDebug(result.toString());
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onNullBinding(ComponentName name) {
				// A binding that yields no binder takes the same path and is reported as billing
				// unavailable.
				onServiceConnected(name, null);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Nothing is bound, so dispose must not unbind. The listener is posted, so it still
			// runs after startSetup returns, as a connection callback would.
			mServiceConn = null;
			mHandler.post(new Runnable() {
				public void run() {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not bound."));
				}
			});
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mService == null) {
					return;
				}
				Inventory inv = new Inventory();
				IabResult result;
				try {
					// A null continuation token asks for the first page of owned items, and only
					// that page is read.
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory.");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The data and signature lists are matched by index. isSuccess is tested
					// first, so a non-OK response never touches the lists and gives an empty
					// inventory.
					for (int i = 0; result.isSuccess() && i < data.size(); i++) {
						if (verifyPurchase(data.get(i), signatures.get(i))) {
							// Only items whose signature verifies enter the inventory; a refused
							// item is logged, and the result stays successful.
							inv.addPurchase(new Purchase(data.get(i)));
						} else {
							Log.w(TAG, "Owned item refused: its signature does not verify.");
						}
					}
				} catch (Exception e) {
					// A failure here, such as purchase JSON without productId, replaces the
					// result, but the inventory filled so far is still passed on.
					result = new IabResult(IABHELPER_ERROR, e.toString());
				}
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws RemoteException, IntentSender.SendIntentException {
		Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buy.getInt("RESPONSE_CODE");
		// A refused buy answers the listener at once, on the caller's thread, with the service's
		// code and no purchase. Nothing is recorded, so handleActivityResult ignores this request
		// code.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Buy of " + sku + " refused."), null);
			return;
		}
		PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The purchase screen's outcome comes back to the activity's onActivityResult, which has
		// to hand it to handleActivityResult.
		act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for results this helper did not start, leaving them to the caller.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared first, so a repeated result for the same code is not delivered
		// twice.
		mPurchaseListener = null;
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase.");
		Purchase purchase = null;
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A missing RESPONSE_CODE extra counts as OK. Example: RESULT_CANCELED gives -1005
			// whatever the extra says; RESULT_OK with RESPONSE_CODE 1 gives 1; RESULT_OK with no
			// intent gives -1001.
			result = new IabResult(resultCode == Activity.RESULT_OK ? response : IABHELPER_USER_CANCELLED, "Purchase not completed.");
		} else if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
			// Data that does not verify is never parsed, so the listener gets a null purchase.
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature does not verify.");
		} else {
			try {
				// Verified data without productId or purchaseToken throws here and is reported as
				// -1001 with a null purchase.
				purchase = new Purchase(purchaseData);
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, e.toString());
			}
		}
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mService == null) {
					return;
				}
				IabResult result;
				try {
					result = new IabResult(mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()), "Consume " + purchase.getSku() + ".");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, e.toString());
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Only a connection that bindService accepted is unbound. Clearing the listener makes
			// a late purchase result return false.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** SHA1withRSA over the purchase data, with the app's base64 X.509 public key. */
	private boolean verifyPurchase(String purchaseData, String signature) {
		// Any exception gives false, whether it comes from a null argument, bad base64, a bad key
		// or a bad signature. The key is decoded again on every call.
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
			// The signature covers the exact UTF-8 bytes of the purchase JSON, so the string must
			// arrive unchanged.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
