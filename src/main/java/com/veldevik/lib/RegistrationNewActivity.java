/*
 * Signup screen with two modes chosen from intent extras. In Facebook mode the login and email are
 * prefilled, the password field is hidden and the register button calls
 * RegistrationProvider.registerWithFacebook with the token that was passed in; in regular mode it
 * calls RegistrationProvider.register with the login, password and email. The provider reports
 * back through userRegistered, which on success hands the login, password and mode to
 * LoginActivity and closes this screen. Back also returns to LoginActivity, after a Facebook
 * logout.
 */
package com.veldevik.lib;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.veldevik.lib.listener.RegistrationListener;
import com.veldevik.lib.manager.Manager_Util;
import com.veldevik.lib.provider.RegistrationProvider;
import com.veldevik.lib.user.User;

public class RegistrationNewActivity extends SherlockFragmentActivity implements RegistrationListener {

	// fields
	EditText tvLogin;
	EditText tvEmail;
	EditText tvPass;
	TextView tvForgot;
	CheckBox agree;
	String token;
	ProgressBar progress;
	Button btnRegister;
	/**
	 * Starts as "FB"; when the intent has no extras it is never reassigned, so the register button
	 * then takes the Facebook path with a null token.
	 */
	String mode = "FB";
	/**
	 * Filled only in regular mode at send time and forwarded to LoginActivity after success; in
	 * Facebook mode both stay empty.
	 */
	String registeredLogin = "";
	String registeredPass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide action bar and go fullscreen
		getSupportActionBar().hide();
		// Window flags are set before setContentView so the layout is inflated into the fullscreen
		// window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(Manager_Util.getIdentifier(RegistrationNewActivity.this, "activity_register_new", "layout"));

		agree = (CheckBox) this.findViewById(Manager_Util.getIdentifier(this, "cb_accept_regulations", "id"));

		progress = (ProgressBar) this.findViewById(Manager_Util.getIdentifier(RegistrationNewActivity.this, "progress", "id"));
		progress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, Color.RED));

		tvLogin = (EditText) this.findViewById(Manager_Util.getIdentifier(RegistrationNewActivity.this, "tv_login", "id"));
		// Suggestions are turned off so the keyboard does not offer corrections for logins and
		// addresses.
		tvLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		tvPass = (EditText) this.findViewById(Manager_Util.getIdentifier(RegistrationNewActivity.this, "tv_pass", "id"));
		tvEmail = (EditText) this.findViewById(Manager_Util.getIdentifier(RegistrationNewActivity.this, "tv_email", "id"));
		tvEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		((EditText) this.findViewById(Manager_Util.getIdentifier(RegistrationNewActivity.this, "tv_bdate", "id"))).setVisibility(View.GONE);

		tvForgot = (TextView) this.findViewById(Manager_Util.getIdentifier(RegistrationNewActivity.this, "tv_forgot", "id"));
		// Opens the external help page in a browser for users who forgot their credentials.
		tvForgot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// open browser with link
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example"));
				startActivity(browserIntent);
			}
		});

		// get arguments from intent
		Bundle dataFromIntent = getIntent().getExtras();

		// auto fill fb data if exists
		if (dataFromIntent != null) {
			String email = dataFromIntent.getString("FIELD_EMAIL");
			String bday = dataFromIntent.getString("FIELD_BDAY");
			String token = dataFromIntent.getString("FIELD_TOKEN");
			String user = dataFromIntent.getString("FIELD_LOGIN");
			// A missing MODE extra leaves the field null here, and the check below then sets it to
			// "REGULAR".
			this.mode = dataFromIntent.getString("MODE");

			if (email != null) {
				if (email.length() > 0) {
					tvEmail.setText(email);
				}
			}

			if (bday != null) {
				if (bday.length() > 0) {
				}
			}

			if (user != null) {
				if (user.length() > 0) {
					tvLogin.setText(user);
				}
			}			

			if (token != null) {
				if (token.length() > 0) {
					this.token = token;
				}
			}

			// Only an exact "FB" keeps Facebook mode; any other or missing value switches to
			// "REGULAR" with email and password enabled. In Facebook mode the email field is shown
			// only when no email arrived, and the password field is always hidden.
			if (mode != null && mode.equals("FB")) {
				// if user is logged in with facebook, make adjustments
				if (email == null || email.length() < 1) {
					tvEmail.setEnabled(true);
					tvEmail.setVisibility(View.VISIBLE);
				} else {
					tvEmail.setEnabled(false);
					tvEmail.setVisibility(View.GONE);
				}
				tvPass.setEnabled(false);
				tvPass.setVisibility(View.GONE);

				this.mode = "FB";
			} else {
				tvEmail.setEnabled(true);
				tvPass.setEnabled(true);

				this.mode = "REGULAR";
			}
		}
		
		btnRegister = (Button) this.findViewById(Manager_Util.getIdentifier(RegistrationNewActivity.this, "btn_register", "id"));
		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The regulations checkbox must be ticked; otherwise only a toast is shown and
				// nothing is sent.
				if (!agree.isChecked()) {
					String message = "Musisz zaakceptowa regulamin";
					Toast t = Toast.makeText(RegistrationNewActivity.this, message, Toast.LENGTH_LONG);
					t.show();
				} else {

					if (RegistrationNewActivity.this.mode.equals("FB")) {
						// fb mode - register through backend with the facebook token
						RegistrationProvider.registerWithFacebook(tvLogin.getText().toString(), tvEmail.getText().toString(), token, RegistrationNewActivity.this);
					} else {
						// if it's regular mode/email - then go through backend
						// registration
						registeredLogin = tvLogin.getText().toString();
						// Login and password are kept in fields so userRegistered can forward them
						// to LoginActivity.
						registeredPass = tvPass.getText().toString();
						RegistrationProvider.register(registeredLogin, registeredPass, tvEmail.getText().toString(), "", RegistrationNewActivity.this);
					}

					// Shown once the request has been sent, and hidden again in userRegistered.
					progress.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Instead of the default back action, which only finishes, this explicitly returns to
	 * LoginActivity.
	 */
	@Override
	public void onBackPressed() {
		/* log out of facebook */
		LoginActivity.callFacebookLogout(RegistrationNewActivity.this);
		
		/* back to login screen */
		Intent intent = new Intent(RegistrationNewActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void userRegistered(boolean success, User user, String errMsg) {

		String message = "Nieudana rejestracja";
		// A non-empty error text from the provider replaces the generic failure message; on
		// success it is overwritten anyway.
		if (errMsg != null && errMsg.length() > 0) {
			message = errMsg;
		}

		if (success && user != null) {
			// The success text appends the string form of the User object.
			message = "Zarejestrowano uytkownika: " + user;

			Intent intent = new Intent(RegistrationNewActivity.this, LoginActivity.class);
			intent.putExtra("FIELD_LOGIN", registeredLogin);
			intent.putExtra("FIELD_PASS", registeredPass);

			// Regular registrations end any Facebook session and are tagged REGULAR_REGISTRATION
			// for LoginActivity; Facebook registrations are passed on with MODE set to FB.
			if (!this.mode.equals("FB")) {
				LoginActivity.callFacebookLogout(this);
				intent.putExtra("MODE", "REGULAR_REGISTRATION");
			} else {
				intent.putExtra("MODE", "FB");
			}

			startActivity(intent);
			finish();
		}

		// The toast and the progress reset run on both outcomes; finish() only schedules closing,
		// so they still apply after a successful registration.
		Toast t = Toast.makeText(RegistrationNewActivity.this, message, Toast.LENGTH_LONG);
		t.show();

		this.progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void gcmIdSavedToBackend(boolean success) {
	}
}
