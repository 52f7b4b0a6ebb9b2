/*
 * Stand-in for the Play Store's in-app billing service and its purchase screen (the Play Store is
 * not part of this project). It sells in-app items, keeps the purchases it has sold until they are
 * consumed, and refuses to sell an item again while it is owned. The buyer cancels on the purchase
 * screen unless payNextPurchase() was called. It holds no signing key: a paid purchase carries a
 * signature of 256 zero bytes, which no public key verifies.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR = 6;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;
	private static final String UNSIGNED = Base64.encodeToString(new byte[256], Base64.NO_WRAP);

	private final Context context;
	private final Map<String, JSONObject> owned = new LinkedHashMap<>();
	private boolean payNext = false;
	private int requests = 0;

	public PlayBillingStandIn(Context context) {
		this.context = context;
	}

	/** The buyer pays for the next purchase. */
	public synchronized void payNextPurchase() {
		payNext = true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return answer;
		}
		Intent screen = new Intent(context, PurchaseScreen.class).putExtra("RESPONSE_CODE", USER_CANCELED);
		requests++;
		if (payNext) {
			payNext = false;
			try {
				JSONObject purchase = new JSONObject().put("orderId", "GPA.standin-" + requests)
						.put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
				owned.put(sku, purchase);
				screen.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
						.putExtra("INAPP_DATA_SIGNATURE", UNSIGNED);
			} catch (JSONException e) {
				screen.putExtra("RESPONSE_CODE", ERROR);
			}
		}
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, requests, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (JSONObject purchase : owned.values()) {
			data.add(purchase.toString());
			signatures.add(UNSIGNED);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
			if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	/**
	 * The purchase screen: gives back what the buy request settled, the paid purchase (RESULT_OK)
	 * or the buyer's cancel.
	 */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent answer = new Intent().putExtras(getIntent());
			setResult(answer.hasExtra("INAPP_PURCHASE_DATA") ? RESULT_OK : RESULT_CANCELED, answer);
			finish();
		}
	}
}
