/*
 * Stand-in for the T store in-app payment plugin (the T store app and its servers are not part of
 * this project). A payment request gets a request id at once and the store's JSON answer on the
 * main thread: result code "0000" with a transaction id and a receipt when the buyer pays, which
 * only the next request after payNextPayment() does; else the failure code and its message.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class IapPlugin {
	private static final String PAYMENT_FAILED_CODE = "9100";
	public static final String PAYMENT_FAILED_MESSAGE = "The payment was not completed.";

	private static boolean payNext = false;

	public interface RequestCallback {
		void onResponse(IapResponse data);
		void onError(String reqid, String errcode, String errmsg);
	}

	/** The buyer pays for the next payment request. */
	public static synchronized void payNextPayment() {
		payNext = true;
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		return new IapPlugin();
	}

	/** Nothing is held that needs releasing. */
	public void exit() {
	}

	public Bundle sendPaymentRequest(String param, RequestCallback callback) {
		String requestId = UUID.randomUUID().toString();
		String result;
		synchronized (IapPlugin.class) {
			result = payNext
					? String.format("{\"code\":\"0000\",\"message\":\"\",\"txid\":\"TX%s\",\"receipt\":\"%s\"}",
							requestId, UUID.randomUUID())
					: String.format("{\"code\":\"%s\",\"message\":\"%s\"}", PAYMENT_FAILED_CODE, PAYMENT_FAILED_MESSAGE);
			payNext = false;
		}
		IapResponse response = new IapResponse(
				String.format("{\"identifier\":\"%s\",\"method\":\"purchase\",\"result\":%s}", requestId, result));
		new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(response));
		Bundle request = new Bundle();
		request.putString("req.id", requestId);
		return request;
	}
}
