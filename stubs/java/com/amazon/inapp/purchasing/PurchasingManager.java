/*
 * Stand-in for the Amazon in-app purchasing SDK (the Amazon Appstore is not part of this project).
 * Each request gets a request id at once and its answer on the main thread, sent to the observer
 * registered last: the device's user, every sku asked for as available, and a purchase that fails
 * unless payNextPurchase() was called, when it succeeds with a new purchase token.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class PurchasingManager {
	private static final String USER_ID = "standin-user";

	private static PurchasingObserver observer = null;
	private static boolean payNext = false;

	/** The buyer pays for the next purchase request. */
	public static synchronized void payNextPurchase() {
		payNext = true;
	}

	public static synchronized void registerObserver(PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiateGetUserIdRequest() {
		String requestId = UUID.randomUUID().toString();
		GetUserIdResponse response = new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID);
		answer(to -> to.onGetUserIdResponse(response));
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		String requestId = UUID.randomUUID().toString();
		Map<String, Item> items = new HashMap<>();
		for (String sku : skus) {
			items.put(sku, new Item(sku));
		}
		ItemDataResponse response = new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL,
				items, Collections.<String>emptySet());
		answer(to -> to.onItemDataResponse(response));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = UUID.randomUUID().toString();
		boolean paid;
		synchronized (PurchasingManager.class) {
			paid = payNext;
			payNext = false;
		}
		PurchaseResponse response = paid
				? new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, sku, UUID.randomUUID().toString())
				: new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, sku, null);
		answer(to -> to.onPurchaseResponse(response));
		return requestId;
	}

	private static synchronized void answer(Consumer<PurchasingObserver> answer) {
		PurchasingObserver to = observer;
		if (to != null) {
			new Handler(Looper.getMainLooper()).post(() -> answer.accept(to));
		}
	}
}
