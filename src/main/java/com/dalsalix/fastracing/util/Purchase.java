package com.dalsalix.fastracing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase data that the billing service signed. */
public class Purchase {
	private final String mSku;
	private final String mToken;

	public Purchase(String purchaseData) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
