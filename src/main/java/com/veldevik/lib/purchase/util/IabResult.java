package com.veldevik.lib.purchase.util;

/**
 * The outcome of an in-app billing step: the billing service's response code (0 is success), or
 * one of IabHelper's own negative codes, with a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		return mMessage + " (response: " + mResponse + ")";
	}
}
