/*
 * Wraps the Play Store billing service behind callbacks: startSetup must succeed first, since it
 * sets the mService binder that the query, purchase and consume calls use. A purchase spans two
 * calls, launchPurchaseFlow storing the request code and listener and handleActivityResult taking
 * them back when the activity's result arrives. Queries and consumes run their blocking service
 * call on a new thread each and post the result through mMainHandler. Purchase data enters an
 * Inventory only after its signature verifies against the key given to the constructor.
 */
package com.veldevik.lib.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3) through the Play Store's billing service: binds it, checks
 * that it supports in-app items, queries the owned purchases, runs the buy flow and consumes. Each
 * listener is called on the main thread. A purchase whose signature the app's public key does not
 * verify is a failure.
 */
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

	// Response code of the billing service: the service cannot be used
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own response codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The helper's own codes are negative, unlike the service's response codes, and like any
	 * nonzero code they make isFailure true.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Worker threads post their results through this handler, so those listeners run on the UI
	 * thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set when the service connects and setup succeeds, cleared on failure or disconnection; null
	 * means billing is not ready.
	 */
	private IInAppBillingService mService;
	/**
	 * The request code and listener of the purchase flow in progress; a new launch replaces them,
	 * and handleActivityResult clears the listener so a result is handled once.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the Play Store's billing service and checks that it sells in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// setPackage restricts the bind to the Play Store's package for this action.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable, so a null binder yields this failure without any service
				// call.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
				try {
					if (mService != null) {
						int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						// Response 0 means the service sells in-app items under API version 3; any
						// other code is passed on as the failure.
						result = new IabResult(response, response == 0 ? "Setup successful" : "In-app billing is not supported");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed at setup");
				}
				if (result.isFailure()) {
					// Clearing the binder makes launchPurchaseFlow report billing as not set up
					// instead of calling a service that refused.
					mService = null;
				}
				logDebug("setup: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later purchase launches then fail with the not set up result until
				// onServiceConnected runs again.
				mService = null;
			}
		};
		// bindService returns false when no such service can be bound; the failure is posted
		// rather than called directly so the listener runs after startSetup returns.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			mMainHandler.post(new Runnable() {
				public void run() {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
				}
			});
		}
	}

	/** Queries the owned in-app purchases on a background thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// getPurchases blocks, so it runs on its own thread; the inventory is filled there and
		// read by the listener only after the post.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				final IabResult result = queryPurchases(inventory);
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) {
		try {
			// The null continuation token asks for the first page of owned items.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = getResponseCode(owned);
			if (response != 0) {
				return new IabResult(response, "Owned items could not be queried");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items answer is incomplete");
			}
			// Purchase i pairs with signature i; the first one that fails verification fails the
			// whole query, leaving the inventory with only the purchases before it.
			for (int i = 0; i < data.size(); i++) {
				if (!verifyPurchase(data.get(i), signatures.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature of an owned purchase does not verify");
				}
				inventory.addPurchase(new Purchase(data.get(i)));
			}
			return new IabResult(0, "Inventory refreshed");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed querying owned items");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Owned purchase data is not JSON");
		}
	}

	/**
	 * Asks the billing service for the buy screen of the sku and starts it for a result with the
	 * request code; handleActivityResult finishes the flow.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// Without a successful setup there is no binder, and the failure goes through the
			// listener like any other.
			if (mService == null) {
				result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up");
			} else {
				// extraData goes to the service along with the sku.
				Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				int response = getResponseCode(buy);
				if (response == 0) {
					PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
					// Stored before the buy screen starts, since its result can only be matched
					// against these values.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				result = new IabResult(response, "Unable to buy " + sku);
			}
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed starting the purchase");
		} catch (IntentSender.SendIntentException e) {
			// The listener was stored just before the launch threw; clearing it makes
			// handleActivityResult ignore any result for this request code.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Buy screen could not be shown");
		}
		// Every failure path meets here and is posted, so the listener runs on the main thread
		// after this method returns.
		final IabResult failure = result;
		mMainHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(failure, null);
			}
		});
	}

	/**
	 * Finishes the buy flow with the buy screen's answer. False when the result is not the flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// With a flow launched under code 10001, a result for request 20 returns false so the
		// activity handles it, and a second result for 10001 also returns false because the
		// listener was already cleared.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		// Cancellation is checked first, so a user backing out of the buy screen gets its own
		// code, not the unknown response one.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
		} else {
			// getResponseCode treats a missing code as 0, so a result without RESPONSE_CODE goes
			// on to the data and signature checks.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != 0) {
				result = new IabResult(response, "Purchase failed");
			} else if (purchaseData == null || signature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase answer is incomplete");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature of the purchase does not verify");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(0, "Purchase successful");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data is not JSON");
				}
			}
		}
		logDebug("purchase: " + result);
		// Called directly rather than posted, on the thread that calls handleActivityResult.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes the purchase on a background thread, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// consumePurchase blocks, so it runs off the caller's thread; the purchase is handed back
		// with the result so the listener knows which one it was.
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		try {
			// The token names what to consume; the sku only goes into the message.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, (response == 0 ? "Consumed " : "Could not consume ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed consuming " + purchase.getSku());
		}
	}

	/** True when the signature is the SHA1withRSA signature of the data under the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			// The constructor's Base64 key is decoded as an X.509 public key on every check.
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			check.update(signedData.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any exception, such as bad Base64 in the key or signature, makes the check false,
			// which callers report as a verification failure.
			logDebug("signature check failed: " + e);
			return false;
		}
	}

	private static int getResponseCode(Bundle bundle) {
		// Read as a Number so that both an Integer and a Long value work; a missing bundle or key
		// gives 0, success.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code == null ? 0 : ((Number) code).intValue();
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
