/*
 * Holds owned purchases keyed by sku in insertion order, filled by IabHelper through the
 * package-private addPurchase.
 */
package com.veldevik.lib.purchase.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the user owns, by sku.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

	public List<String> getAllOwnedSkus() {
		return new ArrayList<>(mPurchaseMap.keySet());
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	void addPurchase(Purchase purchase) {
		// A second purchase of the same sku replaces the first but keeps the first one's place in
		// the order.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
