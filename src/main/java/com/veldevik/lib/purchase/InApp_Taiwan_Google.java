/*
 * Runs in-app purchases through IabHelper: the constructor starts billing setup, and on success
 * queries the inventory and consumes owned items, only the static test SKU in test mode.
 * requestPurchase records the user, gem count and price of the chosen product in shared fields and
 * launches the purchase flow. mPurchaseFinishedListener consumes a successful purchase, and
 * mConsumeFinishedListener then posts a cash log on a worker thread and reports the outcome
 * through ActDragonVillage.InAppPurchaseUpdateGem. The host Activity must forward its results to
 * onActivityResult for the flow to finish. Consumptions at startup read the shared fields too,
 * which hold 0 until requestPurchase runs.
 */
package com.veldevik.lib.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.obdadex.android.ObdadexAgent;
import com.veldevik.lib.ActDragonVillage;
import com.veldevik.lib.manager.Manager_Net;
import com.veldevik.lib.object.Data_Request;
import com.veldevik.lib.purchase.util.IabHelper;
import com.veldevik.lib.purchase.util.IabResult;
import com.veldevik.lib.purchase.util.Inventory;
import com.veldevik.lib.purchase.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InApp_Taiwan_Google {
	private Context mContext = null;
	/**
	 * Each listener checks this for null first, so setting it to null stops pending callbacks from
	 * acting.
	 */
	public IabHelper mHelper = null;	

	/**
	 * Gem count of the last requested product; the consume worker sends it as itemCode and reports
	 * it to the game on success.
	 */
	public int m_nItemProduct = 0;
	public String m_nItemName = "";
	/**
	 * Price of the last requested product, passed with the currency "USD" when the purchase is
	 * reported to the agent.
	 */
	public float cost =0.0f;
	public int m_nUserNo =0;
	public boolean resultValid = false;
	
	public int inappTestFlag = 1; //0 테스트 1 마켓

	public static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmhoZSiJGZILb08vFuRfA5Bk5szXWISiRGniA55uLQJphdHrYcuYJ7aHLWfZVzvJ8XD83XX2BWlm2ySqT+Ur/tj5ySklEZYyAHqsXmTiLIE1ryIZ54ZhY+qb2G2XFRck2EIVsEFfDFeJYSPmwn2pwXGUVfiRhdz5hcYQG0m8ER/Tn+Xo61PcYpVm9BnBZkgYzL4r2wyhAqXiPNzVQfC4g4yW5IGi+r5ZWqXYcyNxpvq+2u2aTyB/RUYH6+VSt8Gn8I5EKFbXTufPwQtz76rTqxY8VKsZCTA8OFUgicpVjBXHIFxLQwgUxdy0aR57AzUalU3KRIFFrbp0pGYv7Kx5a3QIDAQAB";

	/**
	 * Request code for launchPurchaseFlow; the helper only handles activity results carrying it.
	 */
	public static final int RC_REQUEST = 10001;

	public InApp_Taiwan_Google(Context ctx){
		super();
		mContext = ctx;

        mHelper = new IabHelper(mContext, base64EncodedPublicKey);
        // Show debugging output (verbose)
        mHelper.enableDebugLogging(true);
        
        // Setup finishes later through this listener, so the constructor returns before billing is
        // ready.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
		    public void onIabSetupFinished(IabResult result) {
		        // On failure a dialog is shown and the inventory query is skipped, so leftover
		        // owned items stay unconsumed.
		        if (!result.isSuccess()) {
		            // Oh noes, there was a problem.
		        	complain("Problem setting up in-app billing: " + result);
		            return;
		        }

		        // Have we been disposed of in the meantime? If so, quit.
		        if (mHelper == null) return;

		        // IAB is fully set up. Now, let's get an inventory
		        // of stuff we own.
		        mHelper.queryInventoryAsync(mGotInventoryListener);
		    }
		});
	}
	
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            // Consume every item still owned
            if(inappTestFlag == 1)
            {
            	try
            	{	
	            	// Each owned SKU with a purchase record gets its own consumeAsync call, and
	            	// each completed consumption runs the cash log path once; two owned SKUs mean
	            	// two server posts.
	            	List<String> inventoryList = inventory.getAllOwnedSkus();
	            	for(int i=0;i < inventoryList.size();i++)
	            	{
	            		Purchase premiumPurchase = inventory.getPurchase(inventoryList.get(i));
	            		if (premiumPurchase != null)
	            		{
	            			mHelper.consumeAsync(premiumPurchase, mConsumeFinishedListener);
	            		}
	            	}
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
            }
            else if(inappTestFlag == 0)
            {
                try
                {
                	if(inventory.hasPurchase("android.test.purchased"))
                	{
						mHelper.consumeAsync(inventory.getPurchase("android.test.purchased"), mConsumeFinishedListener);
                	}
                }catch(Exception e){
                	e.printStackTrace();
                }
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (mHelper == null) return;
            if (result.isSuccess()) {
				// Created on the callback thread before the worker starts, so the error Toast is
				// posted back to this thread and not shown from the worker.
				Handler mHandler = new Handler();
				// Read here so the worker thread captures them as effectively final locals.
				String orderId = purchase.getOrderId();
				String receipt_data = purchase.getToken();

				Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
						String e = "";
						// The purchase is reported to the agent before the server replies, so it
						// is reported even when the server later rejects it.
						ObdadexAgent.getInstance(mContext).onPurchase(String.valueOf(m_nItemProduct), 1, "USD", cost);
						List<Data_Request> requestList = new ArrayList<>();
						requestList.add(new Data_Request("userNo", String.valueOf(m_nUserNo)));
						requestList.add(new Data_Request("itemCode", String.valueOf(m_nItemProduct)));
						requestList.add(new Data_Request("type", "POLAND"));
						requestList.add(new Data_Request("orderId", orderId));
						requestList.add(new Data_Request("receipt_data", receipt_data));
						requestList.add(new Data_Request("udid", e));
						requestList.add(new Data_Request("verify", String.valueOf(1)));

						String cash_log = "http://api.game-server.example/cash_log.php";
						// Connect_Server returns the reply as a String, so this call waits on the
						// worker thread rather than the callback thread.
						String strRet = Manager_Net.getInstance().Connect_Server(mContext, cash_log, requestList, "POST");
						JSONObject j_packet = null;

						try {
							j_packet = new JSONObject(strRet);
							// The reply must be JSON with an integer "r": 1 grants the gems
							// (gem70_3 leads to InAppPurchaseUpdateGem(70)), any other value
							// reports -2.
							int result = j_packet.getInt("r");
							if(result == 1) {
								ActDragonVillage.InAppPurchaseUpdateGem(m_nItemProduct);
							} else {
								ActDragonVillage.InAppPurchaseUpdateGem(-2);
							}
						} catch(JSONException ex) {
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				t.setDaemon(true);
				t.start();
            } else {
				// A failed consumption reports -2, the same code as a server rejection.
				ActDragonVillage.InAppPurchaseUpdateGem(-2);
            }
        }
    };
    
	void complain(String message) {
		alert("Error: " + message);
	}

	/**
	 * Shows a dialog whose single OK button has no listener and only dismisses it.
	 */
	void alert(String message) {
	    AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    bld.create().show();
	}
	
	/**
	 * Outcome codes sent to the game: 0 for a cancel, -1 for any other failure; a verified
	 * purchase is consumed before anything is granted.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) return;

            // -1005: the user cancelled the purchase
            if(result.getResponse() == -1005)
            {
            	ActDragonVillage.InAppPurchaseUpdateGem(0);
            }
            else if (result.isFailure()) {
                ActDragonVillage.InAppPurchaseUpdateGem(-1);
            }else if (!verifyDeveloperPayload(purchase)) {
                // A failed payload check only shows a dialog and reports no code to the game.
                complain("Error purchasing. Authenticity verification failed.");
            }
            else {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    
	/**
	 * A strProduct not listed below leaves the previous gem count, name and price in place but
	 * still launches the flow; a null strProduct throws on equals.
	 */
	public void requestPurchase(int iUserNo, String strProduct){
		m_nUserNo = iUserNo;
		if(strProduct.equals("gem10_3")){
			m_nItemProduct = 10;
			m_nItemName = "Diamond_10";
			cost = 0.99f;
		}
		else if(strProduct.equals("gem25_3")){
			m_nItemProduct = 25;
			m_nItemName = "Diamond_25";
			cost = 1.99f;
		}
		else if(strProduct.equals("gem70_3")){
			m_nItemProduct = 70;
			m_nItemName = "Diamond_70";
			cost = 4.99f;
		}
		else if(strProduct.equals("gem200_3")){
			m_nItemProduct = 200;
			m_nItemName = "Diamond_200";
			cost = 9.99f;
		}
		else if(strProduct.equals("gem400_3")){
			m_nItemProduct = 400;
			m_nItemName = "Diamond_400";
			cost = 19.99f;
		}
		else if(strProduct.equals("gem600_3")){
			m_nItemProduct = 600;
			m_nItemName = "Diamond_600";
			cost = 29.99f;
		}

		String payload = "";

		// Test mode buys the static test SKU whatever strProduct is, while the gem fields still
		// come from strProduct; a flag other than 0 or 1 launches nothing. mContext must be an
		// Activity for the cast.
		if(inappTestFlag == 0)
			mHelper.launchPurchaseFlow((Activity) mContext, "android.test.purchased", RC_REQUEST, mPurchaseFinishedListener, payload);
		else if(inappTestFlag == 1)
			mHelper.launchPurchaseFlow((Activity) mContext, strProduct, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
    
    /**
     * Returns true only when the helper consumed the result, so the caller can handle other
     * request codes itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        }
        else {
        	return true;
        }
    }

    /** The developer payload is not checked; every purchase is accepted */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }
}
