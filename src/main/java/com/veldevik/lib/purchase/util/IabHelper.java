package com.veldevik.lib.purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// SKELETON: compile-only, to be written for real
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

	public IabHelper(Context ctx, String base64PublicKey) { }
	public void enableDebugLogging(boolean enable) { }
	public void startSetup(OnIabSetupFinishedListener listener) { }
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) { }
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) { }
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) { }
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
