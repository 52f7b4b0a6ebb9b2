package com.veldevik.lib.purchase;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingObserver;

// SKELETON: compile-only, to be written for real
public class AppPurchasingObserver implements PurchasingObserver {
	public AppPurchasingObserver(Activity activity, PurchaseDataStorage storage) { }
	public void setListener(AppPurchasingObserverListener listener) { }

	public static class PurchaseDataStorage {
		public PurchaseDataStorage(Activity activity) { }
		public PurchaseData newPurchaseData(String requestId) { return null; }
		public SKUData getSKUData(String sku) { return null; }
		public void saveSKUData(SKUData skuData) { }
	}

	public static class PurchaseData {
		public String getRequestState() { return null; }
	}

	public static class SKUData {
		public String getSKU() { return null; }
		public void consume(int count) { }
	}
}
