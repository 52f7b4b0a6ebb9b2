package com.amazon.inapp.purchasing;

import java.util.Set;

// SKELETON: compile-only, to be written for real
public class PurchasingManager {
	public static void registerObserver(PurchasingObserver observer) { }
	public static String initiateGetUserIdRequest() { return null; }
	public static String initiateItemDataRequest(Set<String> skus) { return null; }
	public static String initiatePurchaseRequest(String sku) { return null; }
}
