/*
 * Stand-in for Google Play's in-app billing service on a device: a store that supports billing, owns
 * nothing, answers every buy as not paid (the buyer cancelled) and every consume as not owned. Only a
 * test's own call, own() or pay(), makes it hold an item or answer a buy with its purchase screen.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class UnpaidStore extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
	private final Context context;
	private final ArrayList<String> ownedData = new ArrayList<String>();
	private final ArrayList<String> ownedSignatures = new ArrayList<String>();
	private boolean pays;

	public UnpaidStore(Context context) {
		this.context = context;
	}

	/** A test's own call: the store holds this purchase as owned. */
	public void own(String purchaseData, String signature) {
		ownedData.add(purchaseData);
		ownedSignatures.add(signature);
	}

	/** A test's own call: the next buy goes on to the purchase screen instead of being cancelled. */
	public void pay() {
		pays = true;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return OK;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", pays ? OK : USER_CANCELED);
		if (pays) {
			pays = false;
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < ownedData.size(); i++) {
			try {
				if (new JSONObject(ownedData.get(i)).getString("purchaseToken").equals(purchaseToken)) {
					ownedData.remove(i);
					ownedSignatures.remove(i);
					return OK;
				}
			} catch (JSONException e) {
				// not a purchase that this token can name
			}
		}
		return ITEM_NOT_OWNED;
	}
}
