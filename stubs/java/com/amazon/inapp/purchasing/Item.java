/*
 * Stand-in for the Amazon in-app purchasing SDK's catalogue item.
 */
package com.amazon.inapp.purchasing;

public class Item {
	private final String sku;

	Item(String sku) {
		this.sku = sku;
	}

	@Override
	public String toString() {
		return "Item(" + sku + ")";
	}
}
