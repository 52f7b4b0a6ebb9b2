package com.veldevik.lib.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the Amazon purchasing SDK's answers into AppPurchasingObserverListener calls, and keeps
 * what they settle in the PurchaseDataStorage: the state of each purchase request, and for each
 * sku bought the units not yet consumed.
 */
public class AppPurchasingObserver implements PurchasingObserver {
	private final PurchaseDataStorage mStorage;
	private AppPurchasingObserverListener mListener;
	private String mUserId = null;

	public AppPurchasingObserver(Activity activity, PurchaseDataStorage storage) {
		mStorage = storage;
	}

	public void setListener(AppPurchasingObserverListener listener) {
		mListener = listener;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			boolean userChanged = !response.getUserId().equals(mUserId);
			mUserId = response.getUserId();
			mListener.onGetUserIdResponseSuccessful(mUserId, userChanged);
		} else {
			mListener.onGetUserIdResponseFailed(response.getRequestId());
		}
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		switch (response.getItemDataRequestStatus()) {
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			mListener.onItemDataResponseSuccessfulWithUnavailableSkus(response.getUnavailableSkus());
			mListener.onItemDataResponseSuccessful(response.getItemData());
			break;
		case SUCCESSFUL:
			mListener.onItemDataResponseSuccessful(response.getItemData());
			break;
		default:
			mListener.onItemDataResponseFailed(response.getRequestId());
			break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		PurchaseData purchaseData = mStorage.mPurchases.get(response.getRequestId());
		if (purchaseData != null) {
			purchaseData.mRequestState = response.getPurchaseRequestStatus().name();
		}
		String sku = response.getSku();
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			SKUData skuData = mStorage.getSKUData(sku);
			if (skuData == null) {
				skuData = new SKUData(sku, 0);
			}
			skuData.mQuantity++;
			mStorage.saveSKUData(skuData);
			mListener.onPurchaseResponseSuccess(response.getUserId(), sku, response.getPurchaseToken());
			break;
		case ALREADY_ENTITLED:
			mListener.onPurchaseResponseAlreadyEntitled(response.getUserId(), sku);
			break;
		case INVALID_SKU:
			mListener.onPurchaseResponseInvalidSKU(response.getUserId(), sku);
			break;
		default:
			mListener.onPurchaseResponseFailed(response.getRequestId(), sku);
			break;
		}
	}

	/**
	 * The purchase requests of this screen, and per sku the units bought and not yet consumed
	 * (kept in the activity's preferences).
	 */
	public static class PurchaseDataStorage {
		private final SharedPreferences mPreferences;
		private final Map<String, PurchaseData> mPurchases = new HashMap<>();

		public PurchaseDataStorage(Activity activity) {
			mPreferences = activity.getPreferences(Context.MODE_PRIVATE);
		}

		/** Records a purchase request just sent. */
		public PurchaseData newPurchaseData(String requestId) {
			PurchaseData purchaseData = new PurchaseData();
			mPurchases.put(requestId, purchaseData);
			return purchaseData;
		}

		/** The sku's units, null when it was never bought. */
		public SKUData getSKUData(String sku) {
			return mPreferences.contains(sku) ? new SKUData(sku, mPreferences.getInt(sku, 0)) : null;
		}

		public void saveSKUData(SKUData skuData) {
			mPreferences.edit().putInt(skuData.mSku, skuData.mQuantity).apply();
		}
	}

	/** A purchase request: SENT, then the status of the SDK's answer. */
	public static class PurchaseData {
		private String mRequestState = "SENT";

		public String getRequestState() {
			return mRequestState;
		}
	}

	/** The units of a sku bought and not yet consumed. */
	public static class SKUData {
		private final String mSku;
		private int mQuantity;

		SKUData(String sku, int quantity) {
			mSku = sku;
			mQuantity = quantity;
		}

		public String getSKU() {
			return mSku;
		}

		public void consume(int count) {
			mQuantity -= count;
		}
	}
}
