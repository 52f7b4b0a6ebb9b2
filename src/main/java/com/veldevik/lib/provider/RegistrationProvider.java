/*
 * Creates a user account on the backend, either from nickname, password, email and birthday or
 * from a Facebook token, and reports the new User or an error text to a RegistrationListener.
 * register and registerWithFacebook each fill a fresh task, pick the mode and start it; the mode
 * decides the endpoint and the query string. doInBackground posts a form body, reads the reply,
 * and keeps the body as errMsg on status 400 or parses it into a User on status 200. onPostExecute
 * then passes success, the user and errMsg to the listener on the UI thread.
 */
package com.veldevik.lib.provider;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldevik.lib.listener.RegistrationListener;
import com.veldevik.lib.user.User;
import com.veldevik.lib.utils.Tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RegistrationProvider extends AsyncTask<Object, Object, Object> {

	String url = "http://www.gamebackend.example:80/rs/user/createAccount";
	String mNickname;
	String mPassword;
	String mEmail;
	String mBirthday;

	String token;
	/**
	 * Stays empty unless the server answers 400, so listeners get an empty text for other
	 * failures.
	 */
	String errMsg = "";

	/**
	 * Regular mode by default; registerWithFacebook switches both the mode and the URL.
	 */
	MODE mode = MODE.MODE_REGULAR;

	enum MODE {
		MODE_REGULAR, MODE_FB
	};

	RegistrationListener listener;

	User response;

	boolean success = false;

	private RegistrationProvider() {

	}

	public static void register(String nickname, String password, String email, String birthday, RegistrationListener listener) {
		RegistrationProvider rp = new RegistrationProvider();
		rp.mode = MODE.MODE_REGULAR;
		rp.setListener(listener);
		rp.setmNickname(nickname);
		// The stored password is the result of Tools.stringToSha1, so the form body carries that
		// result, not the text the caller passed.
		String encPassword = Tools.stringToSha1(password);
		rp.setmPassword(encPassword);
		rp.setmEmail(email);
		rp.setmBirthday(birthday);
		rp.execute();
	}

	public static void registerWithFacebook(String nickname, String email, String token, RegistrationListener listener) {
		RegistrationProvider rp = new RegistrationProvider();
		rp.mode = MODE.MODE_FB;
		// Facebook mode posts to its own endpoint; password and birthday stay null.
		rp.url = "http://www.gamebackend.example:80/rs/user/createAccountWithFacebook";
		rp.setListener(listener);
		rp.setmNickname(nickname);
		rp.setmEmail(email);
		rp.setToken(token);
		rp.execute();
	}

	// Encodes a query parameter value; null is sent as "null".
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = null;

		// Query names differ by mode: username, email and access_token in Facebook mode, nickname,
		// email and birthday otherwise.
		if (mode.equals(MODE.MODE_FB)) {
			httpPost = new HttpPost(url + "?username=" + encode(getmNickname()) + "&email=" + encode(mEmail)
					+ "&access_token=" + encode(token));
		} else {
			// The password goes in the form body only, so that it stays out of the URL
			httpPost = new HttpPost(url + "?nickname=" + encode(getmNickname())
					+ "&email=" + encode(getmEmail()) + "&birthday=" + encode(getmBirthday()));
		}

		// Both modes send the same six form fields; those not set for the mode are null, such as
		// token in regular mode or password and birthday in Facebook mode.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("nickname", getmNickname()));
		nameValuePairs.add(new BasicNameValuePair("username", getmNickname()));
		nameValuePairs.add(new BasicNameValuePair("access_token", token));
		nameValuePairs.add(new BasicNameValuePair("password", getmPassword()));
		nameValuePairs.add(new BasicNameValuePair("email", getmEmail()));
		nameValuePairs.add(new BasicNameValuePair("birthday", getmBirthday()));

		// Authentication--------------------
		String credentials = "API_USER:API_PASSWORD";
		String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		// end Authentication--------------------

		String text = null;

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			httpPost.addHeader("Authorization", "Basic " + base64EncodedCredentials);
			httpPost.setHeader("Accept", "application/json");
			HttpResponse response = httpClient.execute(httpPost, localContext);

			HttpEntity entity = response.getEntity();
			
			// The body is read for every status, so the text of a 400 reply can be handed to the
			// listener as errMsg.
			int statusCode = response.getStatusLine().getStatusCode();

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

			String resp = sb.toString();

			// Example: 200 goes on to parsing, 400 keeps the body as errMsg and stops, and any
			// other code such as 500 stops with errMsg still empty.
			if(statusCode==HttpStatus.SC_OK){
				// nothing	
			}else if(statusCode==HttpStatus.SC_BAD_REQUEST){
				
				errMsg = resp;
				success = false;
				return null;
				
			}else{
				success = false;
				return null;
			}
			
			
			if (resp == null) {
				success = false;
				return null;
			}

			User user = null;
			try {
				// Reply dates must match this pattern with a numeric zone offset, or parsing fails
				// and the registration is reported as failed.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
				user = gson.fromJson(resp, User.class);
				// A null result from Gson makes this call throw, which the catch turns into a
				// failure with a null response.
				user.formatBDate();

			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}

			if (user != null) {
				success = true;
				this.response = user;
			} else {
				this.response = null;
				success = false;
			}

		} catch (Exception e) {
			success = false;
			// The message becomes the task result, which onPostExecute ignores.
			text = e.getLocalizedMessage();
		}
		return text;
	}

	@Override
	protected void onPostExecute(Object result) {
		// On failure response is null, and errMsg holds the 400 body or stays empty.
		listener.userRegistered(success, response, errMsg);

	}

	public String getmNickname() {
		return mNickname;
	}

	public void setmNickname(String mNickname) {
		this.mNickname = mNickname;
	}

	public String getmPassword() {
		return mPassword;
	}

	public void setmPassword(String mPassword) {
		this.mPassword = mPassword;
	}

	public String getmEmail() {
		return mEmail;
	}

	public void setmEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	public String getmBirthday() {
		return mBirthday;
	}

	public void setmBirthday(String mBirthday) {
		this.mBirthday = mBirthday;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public RegistrationListener getListener() {
		return listener;
	}

	public void setListener(RegistrationListener listener) {
		this.listener = listener;
	}

	public User getResponse() {
		return response;
	}

	public void setResponse(User response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
