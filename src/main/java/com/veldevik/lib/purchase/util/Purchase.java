package com.veldevik.lib.purchase.util;

// SKELETON: compile-only, to be written for real
public class Purchase {
	public String getOrderId() { return null; }
	public String getToken() { return null; }
	public String getDeveloperPayload() { return null; }
}
