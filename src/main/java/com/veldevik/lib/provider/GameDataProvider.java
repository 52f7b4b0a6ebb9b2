/*
 * Downloads the game list from the backend in the background and delivers to a GameListListener
 * only the games that are both enabled and flagged for the main page. getGameList creates a new
 * task per call and starts it, because an AsyncTask instance can run only once. doInBackground
 * sends an authenticated GET and stores the raw body in the response field. onPostExecute parses
 * that body on the UI thread as a Game array, filters it and reports success together with the
 * list.
 */
package com.veldevik.lib.provider;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.veldevik.lib.MLApplication;
import com.veldevik.lib.games.Game;
import com.veldevik.lib.listener.GameListListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GameDataProvider extends AsyncTask {

	private String basePath = "http://www.gamebackend.example:80/rs";
	private String apiPath = "/game/listGames";
	String response;
	boolean success = false;
	GameListListener listener;
	
	/**
	 * Private so that each request starts through getGameList.
	 */
	private GameDataProvider(GameListListener listener) {
		this.listener = listener;
		
		
	}
	
	public static void getGameList(GameListListener listener){

		GameDataProvider gdp = new GameDataProvider(listener);
		gdp.execute();
	}


	
	@Override
	protected Object doInBackground(Object... arg0) {
		HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        
        HttpGet httpGet = new HttpGet(basePath+apiPath);
        
        //Authentication--------------------
        String credentials = "API_USER:API_PASSWORD";
        // NO_WRAP keeps the encoded credentials free of line breaks, which a header value cannot
        // hold.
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
            // Stored in a field because the body reaches onPostExecute through this field, not
            // through the return value.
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
        	text = e.getLocalizedMessage();
        }
        return text;
	}
	
	@Override
    protected void onPostExecute(Object result) {
    	// An empty body or the text null counts as failure, but parsing is still attempted below.
    	if(response==null||response.equals("null")||response.isEmpty()){
    		success = false;
    	}
		// Starts empty so the listener gets a non-null list even when parsing fails.
		List<Game> gamesList = new ArrayList<Game>();
	    try{
            Gson gson = new Gson();
            // Gson yields null for an empty body; the loop below then throws, and the catch
            // reports failure with an empty list.
            Game[] tempList = gson.fromJson(this.response, Game[].class);
        	if(MLApplication.enableLogs) {
        		System.out.println("[xxx] games: "+tempList);
        	}
    		// Example: of three games where one is disabled and one is off the main page, only the
    		// remaining one is passed on.
    		for(Game gm : tempList){
    			if(gm.isEnabled()&&gm.isOnMainPage())
    				gamesList.add(gm);
    		}
        } catch (Exception e) {
        	e.printStackTrace();
        	
        	success = false;
        }
    	listener.gamesReceived(success, gamesList);
		
    }
}
