/*
 * Parses the Play Store's purchase JSON once, in the constructor, into four final strings that the
 * getters return unchanged. A key missing from the JSON reads as "", so only text that is not a
 * JSON object makes the constructor throw.
 */
package com.veldevik.lib.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase, read from the purchase data (JSON) that the Play Store gives.
 */
public class Purchase {
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mOrderId = json.optString("orderId");
		// The Play Store's productId is what this class calls the sku.
		mSku = json.optString("productId");
		mDeveloperPayload = json.optString("developerPayload");
		mToken = json.optString("purchaseToken");
	}

	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
}
