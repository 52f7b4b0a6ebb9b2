package com.veldevik.lib.purchase.util;

import java.util.List;

// SKELETON: compile-only, to be written for real
public class Inventory {
	public List<String> getAllOwnedSkus() { return null; }
	public Purchase getPurchase(String sku) { return null; }
	public boolean hasPurchase(String sku) { return false; }
}
