/*
 * Registers a GCM id with the backend through an authenticated GET and tells a
 * RegistrationListener whether the server answered with status 200. The caller constructs it with
 * the base path, then calls sendGCMToBackend once, which builds the request into the httpGet field
 * and starts the task. doInBackground reads that field on the worker thread, so it must be set
 * before execute. onPostExecute reports only the success flag.
 */
package com.veldevik.lib.provider;

import android.os.AsyncTask;
import android.util.Base64;

import com.veldevik.lib.listener.RegistrationListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RegistrationDataProvider extends AsyncTask {

	private String basePath = "";
	private String apiPath = "";
	/**
	 * Built by sendGCMToBackend and used by doInBackground; it is null until then.
	 */
	HttpGet httpGet;
	private String gcmId;
	String response;
	boolean success = false;
	RegistrationListener listener;
	
	public RegistrationDataProvider(String basePath, RegistrationListener listener) {
		this.basePath = basePath;
		this.listener = listener;
		
	}
	
	public void sendGCMToBackend(String gcmId){
		
		
		this.apiPath = "/gcm/addGCM";
		this.gcmId = gcmId;
		// The id goes into the query as given, e.g. id abc gives the base path followed by
		// /gcm/addGCM?gcmId=abc.
		String url = basePath+apiPath+"?gcmId="+gcmId;
		httpGet = new HttpGet(url);
		// An AsyncTask can be executed once, so a second call on the same object throws.
		execute();
		
		
	}


	
	@Override
	protected Object doInBackground(Object... arg0) {
		HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        
        //Authentication--------------------
        String credentials = "API_USER:API_PASSWORD";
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
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            if (reader != null) {
            	reader.close();
            }
            // The body is kept in the response field, but only the status decides the result.
            this.response = sb.toString();
            
            // Here response is the local HttpResponse, which hides the String field of the same
            // name.
            success = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
        	success = false;
        	text = e.getLocalizedMessage();
        }
        return text;
	}
	
	@Override
    protected void onPostExecute(Object result) {
	    	listener.gcmIdSavedToBackend(success);

		
    }
}
