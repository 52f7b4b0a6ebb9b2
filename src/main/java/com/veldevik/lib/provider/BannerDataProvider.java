/*
 * Fetches one banner from the backend on a background thread and hands its height and HTML to a
 * BannerListener. getBanner builds a fresh task for each call and starts it, since an AsyncTask
 * instance runs only once. doInBackground sends an authenticated GET, reads the whole body into
 * the response field and sets success. onPostExecute then runs on the UI thread, parses that body
 * with Gson into a Banner and calls the listener. The response and success fields are the only
 * state carried from the background step to the UI step.
 */
package com.veldevik.lib.provider;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.veldevik.lib.MLApplication;
import com.veldevik.lib.banner.Banner;
import com.veldevik.lib.listener.BannerListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class BannerDataProvider extends AsyncTask {

	/**
	 * Base URL and endpoint are joined as they stand in doInBackground, so apiPath must begin with
	 * a slash.
	 */
	private String basePath = "http://www.gamebackend.example:80/rs";
	private String apiPath = "/banner/getAd";
	String response;
	boolean success = false;
	BannerListener listener;
	

	
	/**
	 * Private so that callers go through getBanner, which also starts the task.
	 */
	private BannerDataProvider(BannerListener listener) {
		this.listener = listener;
		
		
	}
	
	public static void getBanner(BannerListener listener){

		BannerDataProvider bdp = new BannerDataProvider(listener);
		bdp.execute();
	}


	
	@Override
	protected Object doInBackground(Object... arg0) {
		HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        
        HttpGet httpGet = new HttpGet(basePath+apiPath);
        
        //Authentication--------------------
        String credentials = "API_USER:API_PASSWORD";
        // NO_WRAP keeps the Base64 text on one line, which a single header value needs.
        String base64EncodedCredentials = Base64.encodeToString(credentials
                .getBytes(), Base64.NO_WRAP);
        
        httpGet.addHeader(  "Authorization", 
                "Basic " + base64EncodedCredentials);
        httpGet.setHeader("Accept", "application/json");
        // end Authentication--------------------
        
        String text = null;
        try {
            HttpResponse response = httpClient.execute(httpGet, localContext);
            HttpEntity entity = response.getEntity();
           
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            if (entity != null) {
               
                InputStream instream = entity.getContent();
                reader = new BufferedReader(new InputStreamReader(instream));
               
                String line = null;
                // Lines are appended without their line breaks, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            if (reader != null) {
            	reader.close();
            }
            this.response = sb.toString();
            if(this.response!=null){
            	if(MLApplication.enableLogs) {
            		System.out.println("[xxx] Response: "+this.response);
            	}
            }else{
            	if(MLApplication.enableLogs) {
            		System.out.println("[xxx] Response is null");
            	}
            }
            
            success = true;
        } catch (Exception e) {
        	success = false;
        	// On failure the message becomes the task result, but onPostExecute ignores it and
        	// relies on success.
        	text = e.getLocalizedMessage();
        }
        return text;
	}
	
	@Override
    protected void onPostExecute(Object result) {
    	// An empty body or the literal text null marks the call as failed, even if the request
    	// itself went through.
    	if(response==null||response.equals("null")||response.isEmpty()){
    		success = false;
    	}
		Banner banner = null;
	    try{
            Gson gson = new Gson();
        	banner = gson.fromJson(this.response, Banner.class);
        	if(MLApplication.enableLogs) {
        		System.out.println("[xxx] gamez: "+banner);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	
        	success = false;
        }
		
		// With no parsed banner the listener is still called, with height 0 and empty HTML.
		int height = 0;
		if(banner!=null){
			height = banner.getHeight();
		}
		
		String html = "";
		if(banner!=null){
			html = banner.getContent();
		}
		
    	listener.bannerReceived(success, height, html);
		
    }
}
