package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;

// SKELETON: compile-only, to be written for real
public class IapPlugin {
	public interface RequestCallback {
		void onResponse(IapResponse data);
		void onError(String reqid, String errcode, String errmsg);
	}

	public static IapPlugin getPlugin(Context context, String mode) { return new IapPlugin(); }
	public void exit() { }
	public Bundle sendPaymentRequest(String param, RequestCallback callback) { return null; }
}
