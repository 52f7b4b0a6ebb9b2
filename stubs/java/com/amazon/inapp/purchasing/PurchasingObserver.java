/*
 * Stand-in for the Amazon in-app purchasing SDK's observer: the answers that PurchasingManager
 * gives, on the main thread.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	void onGetUserIdResponse(GetUserIdResponse response);

	void onItemDataResponse(ItemDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);
}
