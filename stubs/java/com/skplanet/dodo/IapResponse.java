package com.skplanet.dodo;

// SKELETON: compile-only, to be written for real
public class IapResponse {
	public int getContentLength() { return 0; }
	public String getContentToString() { return null; }
}
