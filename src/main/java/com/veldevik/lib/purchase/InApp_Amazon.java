/*
 * Runs a single Amazon in-app purchase for the SKU named in the launching intent, then closes.
 * onCreate maps that SKU to a product number, reads the user number and registers an
 * AppPurchasingObserver. onResume asks for the user id and item data and starts the purchase on
 * its first call only. On a successful purchase of the requested SKU, the product number is
 * credited through ActDragonVillage and the receipt is posted to a server on a background thread.
 * On failure, 0 is credited. Both paths then finish the activity. The posting thread reads the
 * activity's userNo, product number and order id fields.
 */
package com.veldevik.lib.purchase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.veldevik.lib.ActDragonVillage;
import com.veldevik.lib.manager.Manager_Net;
import com.veldevik.lib.object.Data_Request;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InApp_Amazon extends Activity implements AppPurchasingObserverListener {
    /**
     * Used only inside if(debug) blocks; debug is false, so no logging happens.
     */
    private static final String TAG = "SampleIAPConsumablesApp";
    private boolean debug = false;
    private AppPurchasingObserver.PurchaseDataStorage purchaseDataStorage;
    
    private String m_itemId = "";
    /**
     * Sent to the game and the server; it stays 0 for a SKU not in the onCreate list.
     */
    private int m_nItemProduct = 0;
    private int userNo = 0;
    /**
     * Latest purchase request id, sent as orderId when the purchase succeeds.
     */
    private String strOrderId;
    
    /**
     * Keeps later onResume calls from starting another purchase.
     */
    private boolean onClickFirst = true;
    
    /**
     *
     * Reads the requested item and user from the extras and sets up IAP.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        
    	// The intent must carry an itemId extra, since it is compared right away.
    	Bundle bundle = getIntent().getExtras();
    	m_itemId = bundle.getString( "itemId" );
    	// For example, "gem25_3" gives 25 and "scenario2_3" gives 2.
    	if ( m_itemId.equals( "gem10_3" ) )
        	m_nItemProduct = 10;
        else if ( m_itemId.equals( "gem25_3" ) )
        	m_nItemProduct = 25;
        else if ( m_itemId.equals( "gem70_3" ) )
        	m_nItemProduct = 70;
        else if ( m_itemId.equals( "gem200_3" ) )
        	m_nItemProduct = 200;
        else if ( m_itemId.equals( "gem400_3" ) )
    		m_nItemProduct = 400;
        else if ( m_itemId.equals( "gem600_3" ) )
        	m_nItemProduct = 600;
        else if ( m_itemId.equals( "gold100000_3" ) )
    		m_nItemProduct = 3000;
        else if ( m_itemId.equals( "scenario1_3" ) )
	        m_nItemProduct = 1;
	    else if ( m_itemId.equals( "scenario2_3" ) )
	        m_nItemProduct = 2;
	    else if ( m_itemId.equals( "scenario3_3" ) )
	        m_nItemProduct = 3;
    	// Bundle.getInt returns 0 when userNo is absent.
    	userNo = bundle.getInt( "userNo" );
    	
        // Registering here puts the observer in place before onResume sends the first requests.
        this.setupIAPOnCreate();
    }

    /**
     *
     * Instantiate a new PurchaseDataStorage, AppPurchasingObserver, and 
     * register the AppPurchasingObserver.
     */
    private void setupIAPOnCreate() {
        purchaseDataStorage = new AppPurchasingObserver.PurchaseDataStorage(this);
        AppPurchasingObserver purchasingObserver = new AppPurchasingObserver(this, purchaseDataStorage);
        purchasingObserver.setListener(this);
        if(debug){Log.i(TAG, "onCreate: registering AppPurchasingObserver");}
        PurchasingManager.registerObserver(purchasingObserver);
    }

    /**
     *
     * Gets the current UserID and itemData for the skus.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(debug){Log.i(TAG, "onResume: call initiateGetUserIdRequest");}
        
        // The user id and item data responses are only logged, so the purchase does not wait on
        // them.
        PurchasingManager.initiateGetUserIdRequest();

        if(debug){Log.i(TAG, "onResume: call initiateItemDataRequest for skus: " + m_itemId );}
        Set<String> skus = new HashSet<String>();
        skus.add( m_itemId );
        PurchasingManager.initiateItemDataRequest(skus);
        
        if ( onClickFirst ) {
            // Start the purchase only on the first resume
            String requestId = PurchasingManager.initiatePurchaseRequest( m_itemId );
            // Records the request in storage, keyed by its request id.
            AppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.newPurchaseData(requestId);
            strOrderId = requestId;
            if(debug){
                    Log.i(TAG, "onBuyOrangeClick: requestId (" + requestId +
                          ") requestState (" + purchaseData.getRequestState() + ")" );
            }
            onClickFirst = false;
        }
    }

    /**
     *
     * initiatePurchaseRequest with the sku of the current item.
     *
     */
    public void onBuyOrangeClick(View view) {
        // Starts another purchase of the same SKU and replaces strOrderId, so a later success
        // reports this request's id.
        String requestId = PurchasingManager.initiatePurchaseRequest( m_itemId );
        AppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.newPurchaseData(requestId);
        strOrderId = requestId;
        if(debug){
        	Log.i(TAG, "onBuyOrangeClick: requestId (" + requestId +
                  ") requestState (" + purchaseData.getRequestState() + ")" );
        }
    }

    /**
     *
     * Consumes one unit of the current item.
     */
    public void onEatOrangeClick(View view) {
        String sku = m_itemId;
        // Takes one unit off the stored quantity for the SKU and saves it back.
        AppPurchasingObserver.SKUData skuData = purchaseDataStorage.getSKUData(sku);
            if(debug){Log.i(TAG, "onEatOrangeClick: consuming 1 orange");}
            skuData.consume(1);
            purchaseDataStorage.saveSKUData(skuData);

    }

    @Override
    public void onGetUserIdResponseSuccessful(String userId, boolean userChanged){
        if(debug){Log.i(TAG, "onGetUserIdResponseSuccessful: update display based on current userId");}
    }

    @Override
    public void onGetUserIdResponseFailed(String requestId){
        if(debug){Log.i(TAG, "onGetUserIdResponseFailed for requestId (" + requestId + ")");}
    }

    @Override
    public void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> skus){

    }

    @Override
    public void onItemDataResponseSuccessful(Map<String, Item> itemData) {
        for(Map.Entry<String, Item> item : itemData.entrySet()){
            String sku = item.getKey();
            Item i = item.getValue();
            if(debug){Log.i(TAG, "onItemDataResponseSuccessful: sku (" + sku + ") item (" + i +")" );}
            
            m_itemId.equals( sku );
        }
    }

    @Override
    public void onItemDataResponseFailed(String requestId){
        if(debug){Log.i(TAG, "onItemDataResponseFailed: for requestId (" + requestId + ")");}
    }

    /**
     *
     * Credits the purchased item and reports the receipt to the server.
     */
    @Override
    public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken) {    
        if(debug){Log.i(TAG, "onPurchaseResponseSuccess: for userId (" + userId +
                ") sku (" + sku +")");}
        
    	// If storage has no data for this SKU, nothing is credited and the activity stays open.
    	AppPurchasingObserver.SKUData skuData = purchaseDataStorage.getSKUData(sku);
        if ( skuData != null ) {
        // A purchase of any other SKU is not credited, but the activity still finishes.
        if ( m_itemId.equals( skuData.getSKU() ) ) {
        	final String strToken = purchaseToken;
            // The credit is applied before the server report, so it does not depend on that report
            // succeeding.
            ActDragonVillage.InAppPurchaseUpdateGem(m_nItemProduct );
        	
        	// The report runs on its own thread, off the callback's thread. As a daemon thread, it
        	// does not keep the process alive.
        	Thread thread = new Thread( new Runnable() {
				
				@Override
				public void run() {
		    	    String strUDID = "";
		    	    
		    	    List<Data_Request>params = new ArrayList<Data_Request>();
		            params.add(new Data_Request("userNo", String.valueOf( userNo )));
		            params.add(new Data_Request("itemCode", String.valueOf( m_nItemProduct )));
		            // The remaining params carry the purchase token as receipt_data, an empty udid
		            // and verify set to 1.
		            params.add(new Data_Request("type", "POLAND"));
		            params.add(new Data_Request("orderId", strOrderId));
		            params.add(new Data_Request("receipt_data", strToken));
		            params.add(new Data_Request("udid", strUDID));
		            params.add(new Data_Request("verify", String.valueOf( 1 )));
		            
		            // The finished activity is still passed as the context for the report.
		            Manager_Net.getInstance().Connect_Server(InApp_Amazon.this, "http://api.shop.example/cash_log.php", params, "POST");
				}
			});
			thread.setDaemon( true );
			thread.start();
        }
        // Called right after the thread starts, without waiting for the report.
        finish();
        }

    }

    @Override
    public void onPurchaseResponseAlreadyEntitled(String userId, String sku){
        // This callback and the invalid-SKU one only log; they neither credit nor finish the
        // activity.
        if(debug){Log.i(TAG, "onPurchaseResponseAlreadyEntitled: for userId (" + userId +
                ") sku (" + sku +")");}
    }

    @Override
    public void onPurchaseResponseInvalidSKU(String userId, String sku){
        if(debug){Log.i(TAG, "onPurchaseResponseInvalidSKU: for userId (" + userId +
                ") sku (" + sku +")");}
    }

    @Override
    public void onPurchaseResponseFailed(String requestId, String sku){
        if(debug){Log.i(TAG, "onPurchaseResponseFailed: for requestId (" + requestId +
                ") sku (" + sku +")");}
        
        // Crediting 0 tells the game the purchase did not go through.
        ActDragonVillage.InAppPurchaseUpdateGem(0 );
        
    	finish();
    }

    @Override
    public void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken){
        if(debug){Log.i(TAG, "onPurchaseUpdatesResponseSuccess: for userId (" + userId +
                ") sku (" + sku +") purchaseToken (" + purchaseToken + ")");}
    }

    @Override
    public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku){
        if(debug){Log.i(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: for userId (" + userId + ")");}
    }

    @Override
    public void onPurchaseUpdatesResponseFailed(String requestId) {
        if(debug){Log.i(TAG, "onPurchaseUpdatesResponseFailed: for requestId (" + requestId + ")");}
    }
}
