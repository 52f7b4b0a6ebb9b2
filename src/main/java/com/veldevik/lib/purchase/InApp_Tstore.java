/*
 * Runs purchases through IapPlugin: requestPurchase maps a product string to a store product id
 * and a game item code, then requestPayment sends the payment request. A "0000" result code starts
 * returnConfirmResult, which posts a cash log on a worker thread and reports the granted item or
 * -2 through ActDragonVillage.InAppPurchaseUpdateGem. Other failures report 0 through
 * returnCancelResult, except an empty response, which reports -1. PID, m_nItemProduct and
 * m_nUserNo carry the current selection from requestPurchase to these callbacks. The plugin is
 * obtained in the constructor and released in finalize.
 */
package com.veldevik.lib.purchase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.veldevik.lib.ActDragonVillage;
import com.veldevik.lib.manager.Manager_Net;
import com.veldevik.lib.manager.Manager_Util;
import com.veldevik.lib.object.Data_Request;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InApp_Tstore {
    private Context mContext = null;
    private IapPlugin mPlugin;
    
    private String AppID = "YOUR_TSTORE_APP_ID";
    
    /**
     * Store product id of the current request; requestPayment reads it to build its parameter
     * string, and it stays "" until a known product is chosen.
     */
    private String PID = "";
	private String pluginmonde = "release";
	
	public int m_nItemProduct = 0;
	public int m_nUserNo =0;
	
	public InApp_Tstore(Context ctx){
		super();
		mContext = ctx;
		mPlugin = IapPlugin.getPlugin(mContext,pluginmonde);
    }
    
	/*
	* 플러그인 Instance 를 해제한다. DODO Instance 를 사용하지 않을 경우, 사용하는 즉시 반드시 Instance 를 해제하여야 한다. 
	*/
	@Override
	public void finalize() {
		// Runs when the garbage collector finalizes this object, releasing the plugin.
		mPlugin.exit();
	}
     
	/**
	 * An unknown product leaves PID and the item code from the previous call (initially "" and 0)
	 * and still requests payment.
	 */
	public void requestPurchase(int iUserNo, String strProduct){
		m_nUserNo = iUserNo;
		if(strProduct.equals("gem10_3")){
			PID = "0900525141";
			m_nItemProduct = 10;
		}
		else if(strProduct.equals("gem25_3")){
			PID = "0900525142";
			m_nItemProduct = 25;
		}
		else if(strProduct.equals("gem70_3")){
			PID = "0900525143";
			m_nItemProduct = 70;
		}
		else if(strProduct.equals("gem200_3")){
			PID = "0900525144";
			m_nItemProduct = 200;
		}
		else if(strProduct.equals("gem400_3")){
			PID = "0900635201";
			m_nItemProduct = 400;
		}
		else if(strProduct.equals("gem600_3")){
			PID = "0900635204";
			m_nItemProduct = 600;
		}
		else if(strProduct.equals("gold100000_3")){
			// Item codes are not always gem counts: this product maps to 3000 and the scenario
			// products to 1, 2 and 3.
			PID = "0910020788";
			m_nItemProduct = 3000;
		}
		else if(strProduct.equals("scenario1_3")){
			PID = "0910020789";
			m_nItemProduct = 1;
		}
		else if(strProduct.equals("scenario2_3")){
			PID = "0910020790";
			m_nItemProduct = 2;
		}
		else if(strProduct.equals("scenario3_3")){
			PID = "0910020791";
			m_nItemProduct = 3;
		}
		
		requestPayment();
	}
    
	/**
	 * Sends an empty orderId and no receipt; the server's integer "r" of 1 grants m_nItemProduct,
	 * any other value reports -2.
	 */
	public void returnConfirmResult(){		
            Thread t = new Thread(new Runnable(){
                    @Override
                    public void run() {
                    	
                    	final String e = "";

                    	List<Data_Request> requestList = new ArrayList<>();
                		requestList.add(new Data_Request("userNo", String.valueOf(m_nUserNo)));
					    requestList.add(new Data_Request("itemCode", String.valueOf(m_nItemProduct)));
					    requestList.add(new Data_Request("type", "POLAND"));
					    requestList.add(new Data_Request("orderId", ""));
					    requestList.add(new Data_Request("udid", e));
					    requestList.add(new Data_Request("verify", String.valueOf(1)));
					    
					    String cash_log = "http://api.game-server.example/cash_log.php";
					    // The server reply comes back as a String, so the network call waits on
					    // this worker thread.
					    String strRet = Manager_Net.getInstance().Connect_Server(mContext, cash_log, requestList, "POST");
					    JSONObject j_packet = null;
					    
					    try
					    {
					    	 j_packet = new JSONObject(strRet);
					    	 int result = j_packet.getInt("r");
					    	 
					    	 if(result == 1)
					    	 {
        						ActDragonVillage.InAppPurchaseUpdateGem(m_nItemProduct);
					    	 }
					    	 else
					    	 {
								ActDragonVillage.InAppPurchaseUpdateGem(-2);
					    	 }
					    }
					    catch(JSONException ex)
					    {
							// Toasts must be shown on the main thread
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, ex.getMessage(),
												Toast.LENGTH_SHORT).show();
								}
							});
					    }
                	}
            	});
				
            	t.setDaemon(true);
            	t.start();
	}
	
	/**
	 * Reports 0 for every failure path except an empty response: plugin errors, non-success codes,
	 * unparsable replies and an unsent request.
	 */
	public void returnCancelResult(){
		ActDragonVillage.InAppPurchaseUpdateGem(0);
     }

	public void requestPayment(){
	    // With AppID "A" and PID "0900525141" this gives "appid=A&product_id=0900525141".
	    String parameter = String.format("appid=%s&product_id=%s", AppID, PID);
	    
	    /*
	     * Request Payment 호출
	     */
	    Bundle req = mPlugin.sendPaymentRequest(parameter, new IapPlugin.RequestCallback() {
	        /*
	         * 전문 송신에 성공한 경우
	         */
	        @Override
	        public void onResponse(IapResponse data) {
	            String message = "";
	            // A null or empty response reports -1 rather than the 0 used for other failures.
	            if (data != null && data.getContentLength() > 0) 
	            {
	                try {
	                    // 응답 전문이 json 포맷이 아닐 경우 에러가 발생한다.
	                	JSONObject jsonobject = new JSONObject(data.getContentToString());
	                	
	                	JSONObject jsonResult = jsonobject.getJSONObject("result");

                		String code = jsonResult.getString("code");
                		// Only the code "0000" counts as a successful payment.
                		if(code.equals("0000") == true)
                		{
                			// 성공
                			String Receipt = jsonResult.getString("receipt");
							String TransactionId = jsonResult.getString("txid");
							returnConfirmResult();
                		}
						else
						{
							// 실패
							if(!jsonResult.isNull("message")) {
								message = jsonResult.getString("message");
								Manager_Util.toastShort(mContext, message);
							}
							returnCancelResult();

						}
	                	
	                } catch (JSONException e) {
	    				returnCancelResult();
	                }
	            } else {
					ActDragonVillage.InAppPurchaseUpdateGem(-1);
				}
	        }

	        /*
	         * 전문 송신에 실패한 경우
	         */
	        @Override
	        public void onError(String code, String message, String detail) {
	    		returnCancelResult();
	        }
	    });
	    
	  
	    // A null bundle means the request was not accepted, so the cancel code is reported.
	    if (req == null) {
    		returnCancelResult();
	    } else {
	        // A missing request id means the request was not sent
	        String reqId = req.getString("req.id");
	        if (reqId == null || reqId.length() == 0) {
	    		returnCancelResult();
	        }
	    }
	}
}
