/*
 * Signs a user in to a backend, either with typed credentials or through a Facebook session, and
 * registers the device for Google Cloud Messaging when the screen is created. onCreate checks Play
 * Services, reuses or requests a GCM id and makes sure the backend has it, then wires up the login
 * form, the saved credentials and the MODE extra. onResume then either fills in credentials handed
 * back by regular registration or looks up the Facebook user and logs in by id. The UserListener
 * methods receive the backend's answers: they save or clear credentials, publish the user on
 * MLApplication and close the screen on success.
 */
package com.veldevik.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.veldevik.lib.listener.RegistrationListener;
import com.veldevik.lib.listener.UserListener;
import com.veldevik.lib.manager.Manager_Util;
import com.veldevik.lib.provider.RegistrationDataProvider;
import com.veldevik.lib.provider.UserDataProvider;
import com.veldevik.lib.user.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginActivity extends SherlockFragmentActivity implements
		UserListener {
	/**
	 * Sender id passed to gcm.register in registerInBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	Button btnLogin, btnRegistration;
	LoginButton btnLoginFacebookNative;

	/**
	 * Steers onResume: "REGULAR_REGISTRATION" prefills the fields and resets this to "FB"; any
	 * other non-empty value, including the default "FB", starts a Facebook lookup on every resume;
	 * null or empty is reset to "FB".
	 */
	String mode = "FB";

	TextView tvForgot;

	CheckBox cbSaveCreds;
	EditText tvLogin, tvPass;
	ProgressBar progress;

	RelativeLayout floatingLogin, floatingLoginBackground;

	ImageView btnCloseFloatingLogin;

	private static final String TAG = "LoginActicity";

	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	Context context;
	/**
	 * GCM registration id; empty means none is stored for the installed version code.
	 * registerInBackground assigns it from the AsyncTask thread.
	 */
	String regid;
	/**
	 * Used as a preferences key, not as a version: it stores the versionCode under which the saved
	 * id was obtained.
	 */
	private static final String PROPERTY_APP_VERSION = "1.1";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_REG_ID_SAVED_IN_BACKEND = "registration_id_saved_in_backend";

	private String url = "http://www.backend.example:80/rs";
	/**
	 * Filled from the FIELD_LOGIN and FIELD_PASS extras in onCreate, and copied into the form by
	 * onResume in REGULAR_REGISTRATION mode.
	 */
	private String registeredLogin = "";
	private String registeredPass = "";

	@Override
	protected void onResume() {

		super.onResume();

		// exitFlag is process-wide, so it is cleared before finishing; it then closes only one
		// instance.
		if (MLApplication.exitFlag) {
			MLApplication.exitFlag = false;
			finish();
		} else if (mode != null && mode.length() >= 1) {
			// After a regular registration the form is prefilled. Resetting mode makes a later
			// resume take the Facebook path instead of refilling the form.
			if (mode != null && mode.equals("REGULAR_REGISTRATION")) {
				checkPlayServices();
				tvLogin.setText(registeredLogin);
				tvPass.setText(registeredPass);
				mode = "FB";
			} else {

				checkPlayServices();
				showProgress(true);

				// The panel stays hidden while the Graph request runs and reappears only if no
				// user comes back.
				floatingLoginBackground.setVisibility(View.GONE);

				Request request = Request.newMeRequest(Session.getActiveSession(),
						new Request.GraphUserCallback() {

							@Override
							public void onCompleted(GraphUser user, Response response) {

								if (user != null) {

									UserDataProvider udp = new UserDataProvider(url,
											LoginActivity.this);

									Session session = Session.getActiveSession();
									String token = session.getAccessToken();

									udp.loginUserWithId(token, user.getId());

								} else {

									floatingLoginBackground.setVisibility(View.VISIBLE);

								}

								// Runs whichever branch was taken; userLogged hides the progress
								// again when the backend answers.
								showProgress(false);
							}
						});

				request.executeAsync();

			}
		} else {
			mode = "FB";
		}
	}

	/**
	 * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog and an
	 * unrecoverable one finishes the activity; both cases return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		if (resultCode != ConnectionResult.SUCCESS) {

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();

			} else {

				Log.i(TAG, "This device is not supported.");
				finish();
			}

			return false;
		}
		return true;
	}

	/**
	 * On a closed session it clears and unsets the session; on an exception it clears the token
	 * but keeps the session active; on an opened session it logs in to the backend with the access
	 * token.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		public void call(Session session, SessionState state,
				Exception exception) {
			if (session.isClosed()) {
				session.closeAndClearTokenInformation();
				Session.setActiveSession(null);
			}

			// Runs after the closed check, so a closed session that also carries an exception ends
			// up set active again.
			if (exception != null) {

				session.closeAndClearTokenInformation();
				Session.setActiveSession(session);

			} else if (session.isOpened()) {

				String token = session.getAccessToken();
				UserDataProvider udp = new UserDataProvider(url,
						LoginActivity.this);

				udp.loginUser(token);

			}
		}
	}

	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * Passes activity results to the active Facebook session so its login flow can finish. Any
	 * exception is printed and ignored, including a NullPointerException when no session is
	 * active.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns "" when no id is stored, or when the id was stored under another versionCode.
	 * Example: id saved under version 7, app now at 8, result "" so onCreate calls
	 * registerInBackground. The email chooser comes before the version check, so a stale id is
	 * offered as well.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		if (MLApplication.sendGCMEmail) {

			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("text/html");
			email.putExtra(Intent.EXTRA_EMAIL, "");
			email.putExtra(Intent.EXTRA_SUBJECT, "GCM - device id");
			email.putExtra(Intent.EXTRA_TEXT, registrationId);
			startActivity(Intent.createChooser(email, "Send Email"));

		}

		// A missing stored version reads as Integer.MIN_VALUE and so counts as a mismatch.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}

		return registrationId;
	}

	/**
	 * Every GCM key lives in a private file named after this class's simple name, apart from the
	 * default preferences that hold credentials.
	 */
	private SharedPreferences getGCMPreferences(Context context) {

		return getSharedPreferences(LoginActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * The app's own package must exist, so a lookup failure is rethrown unchecked.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

			throw new RuntimeException("Could not get package name: " + e);
		}

	}

	/**
	 * gcm.register blocks on the network, so it runs on a background thread. On success the id
	 * goes to the backend first and is then stored locally with the current versionCode. An
	 * IOException skips both steps, so nothing is stored and the next onCreate tries again. The
	 * result text only reaches the debug log.
	 */
	private void registerInBackground() {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected String doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					// The backend's answer marks the id as kept there (sendRegistrationIdToBackend)
					sendRegistrationIdToBackend(regid);
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}

			@Override
			protected void onPostExecute(Object msg) {
				Log.d(TAG, String.valueOf(msg));
			}

		}.execute(null, null, null);

	}

	/**
	 * Only a true gcmIdSavedToBackend answer sets the saved flag. A failure leaves the flag false,
	 * so onCreate sends the id again on a later start.
	 */
	private void sendRegistrationIdToBackend(String registrationId) {

		RegistrationDataProvider rdp = new RegistrationDataProvider(url,
				new RegistrationListener() {

					@Override
					public void userRegistered(boolean success, User user, String errMsg) {
					}

					@Override
					public void gcmIdSavedToBackend(boolean status) {
						if (status)
							storeRegistrationIdInBackendDone(LoginActivity.this);
					}
				});

		rdp.sendGCMToBackend(registrationId);
	}

	/**
	 * The versionCode is saved next to the id so getRegistrationId can tell when the app changed.
	 * commit writes synchronously; the caller here is the AsyncTask thread.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * False when the flag was never written.
	 */
	private boolean getRegistrationIdStoredInBackendDone(Context context) {
		boolean doneInBackend = false;

		final SharedPreferences prefs = getGCMPreferences(context);
		doneInBackend = prefs.getBoolean(PROPERTY_REG_ID_SAVED_IN_BACKEND,
				false);

		if (doneInBackend) {

			Log.i(TAG, "Registration Id already sent to backend");

			doneInBackend = true;

		} else {

			Log.i(TAG, "Registration not yet sent to backend");

		}

		return doneInBackend;
	}

	private void storeRegistrationIdInBackendDone(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);

		Log.i(TAG, "Saving regId done in backend");

		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(PROPERTY_REG_ID_SAVED_IN_BACKEND, true);

		editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();

		// GCM setup needs no views, so it runs before the layout is set.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			// An empty id starts asynchronous registration, which also reports the new id to the
			// backend.
			if (regid.isEmpty()) {
				registerInBackground();
			}
			boolean regIdSavedInBackendDone = getRegistrationIdStoredInBackendDone(context);

			// With no id yet, registerInBackground sends the new one
			if (!regIdSavedInBackendDone && !regid.isEmpty()) {
				sendRegistrationIdToBackend(regid);
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");

		}

		// The window flags are set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout and all view ids below are looked up by resource name through Manager_Util.
		setContentView(Manager_Util.getIdentifier(LoginActivity.this,
				"activity_login_new", "layout"));

		// Depends on MLApplication.onCreate having already initialised the ImageLoader singleton.
		ImageLoader.getInstance().clearDiscCache();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		cbSaveCreds = (CheckBox) findViewById(Manager_Util.getIdentifier(
				LoginActivity.this, "cb_save_creds", "id"));

		// USER_CREDS_SAVE in the default preferences is written as soon as the box is toggled. It
		// decides the prefill below and whether userLogged stores or blanks the credentials.
		boolean savedCreds = prefs.getBoolean("USER_CREDS_SAVE", false);
		cbSaveCreds.setChecked(savedCreds);

		cbSaveCreds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("USER_CREDS_SAVE", isChecked);
				edit.commit();

			}
		});

		tvLogin = (EditText) findViewById(Manager_Util.getIdentifier(
				LoginActivity.this, "tv_login", "id"));

		tvLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		tvPass = (EditText) findViewById(Manager_Util.getIdentifier(
				LoginActivity.this, "tv_pass", "id"));

		btnRegistration = (Button) findViewById(Manager_Util.getIdentifier(
				LoginActivity.this, "btn_register", "id"));
		btnRegistration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Registration takes over from this screen; finishing removes login from the back
				// stack.
				Intent openRegistration = new Intent(LoginActivity.this,
						RegistrationNewActivity.class);
				openRegistration.putExtra("MODE", "REGULAR");
				startActivity(openRegistration);
				finish();

			}
		});

		btnLogin = (Button) findViewById(Manager_Util.getIdentifier(
				LoginActivity.this, "btn_login", "id"));
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress stays visible until userLogged hides it.
				showProgress(true);

				UserDataProvider udp = new UserDataProvider(url,
						LoginActivity.this);

				udp.loginUser(tvLogin.getText().toString(), tvPass.getText()
						.toString());
			}
		});

		btnLoginFacebookNative = (LoginButton) findViewById(Manager_Util
				.getIdentifier(LoginActivity.this, "btn_login_facebook_native",
						"id"));

		List<String> permissions = Arrays.asList("basic_info", "email",
				"user_birthday");

		btnLoginFacebookNative.setReadPermissions(permissions);

		floatingLoginBackground = (RelativeLayout) findViewById(Manager_Util
				.getIdentifier(LoginActivity.this,
						"rl_floating_login_background", "id"));

		floatingLogin = (RelativeLayout) findViewById(Manager_Util.getIdentifier(
				LoginActivity.this, "floating_login_box", "id"));

		btnCloseFloatingLogin = (ImageView) findViewById(Manager_Util
				.getIdentifier(LoginActivity.this, "iv_close_floating_login", "id"));
		// Behaves like the back button: it clears the user, passes an empty string to
		// ActDragonVillage.LoginMicroLizardDone and finishes.
		btnCloseFloatingLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFloatingLoginPanel(false);
				MLApplication.user = null;
				ActDragonVillage.LoginMicroLizardDone("");
				finish();
			}
		});

		tvForgot = (TextView) findViewById(Manager_Util.getIdentifier(
				LoginActivity.this, "tv_forgot_click", "id"));
		tvForgot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://backend.example/page/public/user/password_notification.xhtml"));

				startActivity(browserIntent);

			}
		});

		progress = (ProgressBar) findViewById(Manager_Util.getIdentifier(LoginActivity.this, "progress", "id"));
		progress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, Color.RED));

		// onResume runs after this, so values from REGULAR_REGISTRATION mode overwrite this
		// prefill.
		if (savedCreds) {

			String login = prefs.getString("USER_LOGIN", "");
			String pass = prefs.getString("USER_PASS", "");

			tvLogin.setText(login);
			tvPass.setText(pass);

		}

		Bundle b = getIntent().getExtras();

		// The login and password extras are read only when a MODE extra is present.
		if (b != null) {
			String m = b.getString("MODE");

			if (m != null) {
				mode = m;

				registeredLogin = b.getString("FIELD_LOGIN");
				registeredPass = b.getString("FIELD_PASS");

			}
		}

	}

	protected void showProgress(boolean b) {
		if (b)
			progress.setVisibility(View.VISIBLE);
		else
			progress.setVisibility(View.GONE);

	}

	protected void showFloatingLoginPanel(boolean b) {
		if (b)
			floatingLoginBackground.setVisibility(View.VISIBLE);
		else
			floatingLoginBackground.setVisibility(View.GONE);

	}

	@Override
	public void userLogged(boolean logged, User user) {

		String message = "Zalogowano u\ufffdytkownika: " + user;

		if (logged && user != null) {

			if (cbSaveCreds.isChecked()) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("USER_LOGIN", tvLogin.getText().toString());
				edit.putString("USER_PASS", tvPass.getText().toString());
				edit.commit();

			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("USER_LOGIN", "");
				edit.putString("USER_PASS", "");
				edit.commit();
			}

			ActDragonVillage.LoginMicroLizardDone(user.getCreatedAt());

			MLApplication.setPasswordFromLogin(tvPass.getText().toString());
			MLApplication.user = user;

			showFloatingLoginPanel(false);
		} else {
			message = "Niepoprawna nazwa lub has\ufffdo u\ufffdytkownika?";
			// The login stays open, so the user can try again or leave it
			showFloatingLoginPanel(true);
		}

		Toast t = Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG);
		t.show();

		showProgress(false);
		// Finishing comes last so the toast and progress update run first; a failed login keeps
		// the screen open.
		if (logged && user != null) {
			finish();
		}
	}

	@Override
	public void userNeedRegistration(final String token) {

		if (token != null && token.length() > 0) {

			Session session = Session.getActiveSession();
			Request request = Request.newMeRequest(session,
					new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {

							if (user != null) {

								String email = (String) user.asMap().get("email");
								String login = (String) user.asMap().get("username");

								Intent openRegistration = new Intent(
										LoginActivity.this,
										RegistrationNewActivity.class);
								openRegistration.putExtra("FIELD_LOGIN", login);
								openRegistration.putExtra("FIELD_TOKEN", token);
								openRegistration.putExtra("FIELD_EMAIL", email);

								openRegistration.putExtra("MODE", "FB");

								startActivity(openRegistration);

								finish();

							}

						}

					});

			request.executeAsync();
		}

	}

	/**
	 * An existing session is closed only if it is not already closed. With no active session, a
	 * new one is created, set active and closed to clear cached token data; only this branch
	 * blanks USER_FB_TOKEN.
	 */
	public static void callFacebookLogout(Context context) {
		Session session = Session.getActiveSession();
		if (session != null) {

			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {

			session = new Session(context);
			Session.setActiveSession(session);

			session.closeAndClearTokenInformation();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("USER_FB_TOKEN", "");
			edit.commit();

		}
	}

	@Override
	public void onBackPressed() {
		// Same teardown as the close button on the floating panel.
		MLApplication.user = null;
		ActDragonVillage.LoginMicroLizardDone("");
		finish();

		super.onBackPressed();
	}

}
