/*
 * Callbacks through which AppPurchasingObserver reports the Amazon SDK's answers, keyed by user
 * id, sku or request id.
 */
package com.veldevik.lib.purchase;

import com.amazon.inapp.purchasing.Item;

import java.util.Map;
import java.util.Set;

/**
 * What AppPurchasingObserver makes of the Amazon purchasing SDK's answers.
 */
public interface AppPurchasingObserverListener {
	/**
	 * userChanged is true whenever the id differs from the last one the observer saw, including
	 * the very first answer.
	 */
	void onGetUserIdResponseSuccessful(String userId, boolean userChanged);
	void onGetUserIdResponseFailed(String requestId);
	/**
	 * For a partly successful item query the observer calls this first, then
	 * onItemDataResponseSuccessful with the data it got.
	 */
	void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> skus);
	void onItemDataResponseSuccessful(Map<String, Item> itemData);
	void onItemDataResponseFailed(String requestId);
	void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);
	void onPurchaseResponseAlreadyEntitled(String userId, String sku);
	void onPurchaseResponseInvalidSKU(String userId, String sku);
	void onPurchaseResponseFailed(String requestId, String sku);
	void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken);
	void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku);
	void onPurchaseUpdatesResponseFailed(String requestId);
}
