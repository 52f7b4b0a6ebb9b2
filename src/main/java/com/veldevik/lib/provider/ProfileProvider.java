/*
 * Sends a profile edit for one user to the backend and reports the updated User to a
 * ProfileListener. update fills a fresh task with the id, nickname, passwords, email and birthday
 * and starts it; these fields must be set before execute, since doInBackground reads them on the
 * worker thread. doInBackground posts them as a form body, repeats the non-password fields in the
 * query string, and parses a JSON reply into a User. The success and response fields carry the
 * outcome to onPostExecute, which passes them to the listener on the UI thread.
 */
package com.veldevik.lib.provider;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldevik.lib.listener.ProfileListener;
import com.veldevik.lib.user.User;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ProfileProvider extends AsyncTask<Object, Object, Object> {

	/**
	 * Read when the request is built in doInBackground, so setUrl only takes effect if called
	 * before execute.
	 */
	String url = "http://www.gamebackend.example:80/rs/user/editAccount";
	String mNickname;
	String mId;
	String mPassword;
	String mOldPassword;
	String mEmail;
	String mBirthday;

	ProfileListener listener;

	User response;

	boolean success = false;

	/**
	 * Private so that instances come from update, which fills every field before starting the
	 * task.
	 */
	private ProfileProvider() {

	}

	public static void update(String id, String nickname, String password, String oldPassword, String email,
			String birthday, ProfileListener listener) {
		ProfileProvider pp = new ProfileProvider();
		pp.setmId(id);
		pp.setListener(listener);
		pp.setmNickname(nickname);
		pp.setmPassword(password);
		pp.setmOldPassword(oldPassword);
		pp.setmEmail(email);
		pp.setmBirthday(birthday);
		pp.execute();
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

		// The passwords go in the form body only, so that they stay out of the URL
		HttpPost httpPost = new HttpPost(url + "?nickname=" + encode(getmNickname())
				+ "&email=" + encode(getmEmail()) + "&birthday="
				+ encode(getmBirthday()) + "&id=" + encode(getmId()));

		// The form body carries all six fields, including both passwords and the id.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("nickname", getmNickname()));
		nameValuePairs.add(new BasicNameValuePair("password", getmPassword()));
		nameValuePairs.add(new BasicNameValuePair("old_password", getmOldPassword()));
		nameValuePairs.add(new BasicNameValuePair("email", getmEmail()));
		nameValuePairs.add(new BasicNameValuePair("birthday", getmBirthday()));
		nameValuePairs.add(new BasicNameValuePair("id", getmId()));

		// Authentication--------------------
		String credentials = "API_USER:API_PASSWORD";
		// NO_WRAP keeps the Base64 text on one line so it fits in a single header value.
		String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		// end Authentication--------------------

		String text = null;
		try {
			// Inside the try because the form entity constructor can throw on an unsupported
			// encoding.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			httpPost.addHeader("Authorization", "Basic " + base64EncodedCredentials);
			httpPost.setHeader("Accept", "application/json");

			HttpEntity entity = httpClient.execute(httpPost, localContext).getEntity();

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

			if (resp == null) {
				success = false;
				return null;
			}

			User user = null;
			try {
				// Date fields in the reply must match this pattern with a numeric zone offset, or
				// parsing fails and the update is reported as failed.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
				user = gson.fromJson(resp, User.class);
				// If Gson returns null, this call throws and the catch leaves user null, so the
				// update is reported as failed.
				user.formatBDate();

			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}

			// Success depends only on getting a User back; the HTTP status code is not checked.
			if (user != null) {
				success = true;
				this.response = user;
			} else {
				this.response = null;
				success = false;
			}
		} catch (Exception e) {
			success = false;
			// The error message becomes the task result, which onPostExecute does not use.
			text = e.getLocalizedMessage();
		}
		return text;
	}

	@Override
	protected void onPostExecute(Object result) {
		// On every failure path response is null, so the listener gets false with a null user.
		listener.profileUpdated(success, response);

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

	public ProfileListener getListener() {
		return listener;
	}

	public void setListener(ProfileListener listener) {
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

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getmOldPassword() {
		return mOldPassword;
	}

	public void setmOldPassword(String mOldPassword) {
		this.mOldPassword = mOldPassword;
	}

}
