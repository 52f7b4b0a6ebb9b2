/*
 * Shows and edits the signed-in user's profile. onCreate looks up every view by name through
 * Manager_Util, wires three collapsible sections (email, password, birthday) and fills them from
 * MLApplication.user; it also loads a Facebook profile picture when the user has a Facebook id.
 * The update button sends the edited values to ProfileProvider.update with this activity as
 * listener, and profileUpdated receives the result, refreshes the user and password held in
 * MLApplication, then closes the screen. The newsletter checkbox is written to default
 * SharedPreferences on each change. Shared state lives in MLApplication static fields and in
 * passFromField, which carries the password chosen at send time to the callback.
 */
package com.veldevik.lib;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.veldevik.lib.listener.ProfileListener;
import com.veldevik.lib.manager.Manager_Util;
import com.veldevik.lib.provider.ProfileProvider;
import com.veldevik.lib.user.User;
import com.veldevik.lib.utils.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ProfileActivity extends SherlockActivity implements ProfileListener {
	TextView tvTitle;
	EditText tvEmailBottom;
	EditText tvBdateBottom;
	TextView tvPasswordBottom;
	TextView tvEmailTop;
	TextView tvBdateTop;
	RelativeLayout rlEmailTop;
	RelativeLayout rlEmailBottom;
	RelativeLayout rlEmailVisibility;
	RelativeLayout rlBdateTop;
	RelativeLayout rlBdateBottom;
	RelativeLayout rlBdateVisibility;
	RelativeLayout rlPasswordTop;
	RelativeLayout rlPasswordBottom;
	RelativeLayout rlPasswordVisibility;
	ImageView ivEmailTop;
	ImageView ivBdateTop;
	ImageView ivPasswordTop;
	ImageView ivProfile;
	ImageView ivProfileCircle;
	RelativeLayout rlProfileImageWrapper;
	TextView tvLogin;
	CheckBox cbAgree;
	Button btnUpdate;
	Button btnLogoutAndExit;
	ProgressBar progress;
	/**
	 * Password chosen when the update is sent, kept unhashed so profileUpdated can store the same
	 * value in MLApplication once the server confirms; starts empty.
	 */
	String passFromField = "";
	ScrollView sv_elements_wrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every layout, id, dimen, drawable and menu resource here is looked up by its string name
		// through Manager_Util.getIdentifier, so renaming a resource in XML requires changing the
		// matching string in this file.
		setContentView(Manager_Util.getIdentifier(ProfileActivity.this, "activity_profile", "layout"));

		// The default home and title area is switched off and replaced by the ab_title custom
		// view; custom display is only enabled further down, after the title click listener is
		// attached.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setCustomView(Manager_Util.getIdentifier(this, "ab_title", "layout"));
		View v = getSupportActionBar().getCustomView();
		sv_elements_wrapper = (ScrollView)this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "sv_elements_wrapper", "id"));
		sv_elements_wrapper.setHorizontalFadingEdgeEnabled(false);
		ImageView title = (ImageView) v.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "lizard_title", "id"));
		

		// Tapping the custom title image closes the profile screen, serving as the way back since
		// the home button is disabled above.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#242424")));

		progress = (ProgressBar) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "progress", "id"));
		// The filter multiplies every colour channel by zero (black) and then adds red, so each
		// pixel of the spinner becomes pure red, e.g. (40,200,90) × 0 + (255,0,0) = (255,0,0),
		// while alpha is kept.
		progress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, Color.RED));

		tvTitle = (TextView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "tv_title", "id"));
		Tools.setLightFont(tvTitle);

		ivProfile = (ImageView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "iv_profile", "id"));
		ivProfileCircle = (ImageView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "iv_profile_circle", "id"));
		rlProfileImageWrapper = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_profile_image_wrapper", "id"));
		
		tvLogin = (TextView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "tv_profile_login", "id"));
		// Cleared first so the nickname label stays empty when no user is logged in and the block
		// below is skipped.
		tvLogin.setText("");

		rlEmailBottom = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_email_bottom", "id"));
		rlEmailVisibility = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_email_visibility", "id"));

		tvEmailTop = (TextView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "tv_email_top", "id"));
		tvEmailBottom = (EditText) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "tv_email_bottom", "id"));
		ivEmailTop = (ImageView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "iv_email_top", "id"));
		rlEmailTop = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_email_top", "id"));
		// Toggles the email section by its bottom container height. A height under 25 pixels
		// counts as closed, so the container grows to the profile_element_height_open dimension,
		// the edit row is shown and the arrow points down; otherwise it shrinks to the closed
		// dimension, hides the row and points right. WRAP_CONTENT (-2) and MATCH_PARENT (-1) are
		// also below 25, so the first tap opens a section whose layout uses them.
		rlEmailTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ViewGroup.LayoutParams lp = rlEmailBottom.getLayoutParams();

				int h = lp.height;

				if (MLApplication.enableLogs)
					System.out.println("Bottom email height: " + h);

				if (h < 25) {

					// getDimension returns pixels for the current screen density as a float; the
					// int cast drops the fraction.
					int openSize = (int) getResources().getDimension(Manager_Util.getIdentifier(ProfileActivity.this, "profile_element_height_open", "dimen"));
					if (MLApplication.enableLogs)
						System.out.println("openSize: " + openSize);

					lp.height = openSize;
					rlEmailBottom.setLayoutParams(lp);
					rlEmailVisibility.setVisibility(View.VISIBLE);
					ivEmailTop.setImageResource(Manager_Util.getIdentifier(ProfileActivity.this, "arrow_down", "drawable"));
				} else {
					int closeSize = (int) getResources().getDimension(Manager_Util.getIdentifier(ProfileActivity.this, "profile_element_height_closed", "dimen"));
					if (MLApplication.enableLogs)
						System.out.println("closeSize: " + closeSize);

					lp.height = closeSize;
					rlEmailBottom.setLayoutParams(lp);
					// INVISIBLE rather than GONE keeps the row's space reserved inside the
					// shrunken container.
					rlEmailVisibility.setVisibility(View.INVISIBLE);
					ivEmailTop.setImageResource(Manager_Util.getIdentifier(ProfileActivity.this, "arrow_right", "drawable"));
				}

			}
		});

		rlPasswordBottom = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_password_bottom", "id"));
		rlPasswordVisibility = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_password_visibility", "id"));

		tvPasswordBottom = (TextView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "tv_password_bottom", "id"));
		ivPasswordTop = (ImageView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "iv_password_top", "id"));
		rlPasswordTop = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_password_top", "id"));
		// Same open and close toggle as the email section, applied to the password views; onResume
		// disables this header for Facebook users.
		rlPasswordTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup.LayoutParams lp = rlPasswordBottom.getLayoutParams();

				int h = lp.height;

				if (MLApplication.enableLogs)
					System.out.println("Bottom password height: " + h);

				if (h < 25) {

					int openSize = (int) getResources().getDimension(Manager_Util.getIdentifier(ProfileActivity.this, "profile_element_height_open", "dimen"));
					if (MLApplication.enableLogs)
						System.out.println("openSize: " + openSize);

					lp.height = openSize;
					rlPasswordBottom.setLayoutParams(lp);
					rlPasswordVisibility.setVisibility(View.VISIBLE);
					ivPasswordTop.setImageResource(Manager_Util.getIdentifier(ProfileActivity.this, "arrow_down", "drawable"));
				} else {
					int closeSize = (int) getResources().getDimension(Manager_Util.getIdentifier(ProfileActivity.this, "profile_element_height_closed", "dimen"));
					if (MLApplication.enableLogs)
						System.out.println("closeSize: " + closeSize);

					lp.height = closeSize;
					rlPasswordBottom.setLayoutParams(lp);
					rlPasswordVisibility.setVisibility(View.INVISIBLE);
					ivPasswordTop.setImageResource(Manager_Util.getIdentifier(ProfileActivity.this, "arrow_right", "drawable"));
				}
			}
		});

		rlBdateBottom = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_bdate_bottom", "id"));
		rlBdateVisibility = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_bdate_visibility", "id"));

		tvBdateTop = (TextView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "tv_bdate_top", "id"));
		tvBdateBottom = (EditText) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "tv_bdate_bottom", "id"));
		ivBdateTop = (ImageView) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "iv_bdate_top", "id"));
		rlBdateTop = (RelativeLayout) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "rl_bdate_top", "id"));
		// Same open and close toggle again, for the birthday views.
		rlBdateTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup.LayoutParams lp = rlBdateBottom.getLayoutParams();

				int h = lp.height;

				if (MLApplication.enableLogs)
					System.out.println("Bottom bdate height: " + h);

				if (h < 25) {

					int openSize = (int) getResources().getDimension(Manager_Util.getIdentifier(ProfileActivity.this, "profile_element_height_open", "dimen"));
					if (MLApplication.enableLogs)
						System.out.println("openSize: " + openSize);

					lp.height = openSize;
					rlBdateBottom.setLayoutParams(lp);
					rlBdateVisibility.setVisibility(View.VISIBLE);
					ivBdateTop.setImageResource(Manager_Util.getIdentifier(ProfileActivity.this, "arrow_down", "drawable"));
				} else {
					int closeSize = (int) getResources().getDimension(Manager_Util.getIdentifier(ProfileActivity.this, "profile_element_height_closed", "dimen"));
					if (MLApplication.enableLogs)
						System.out.println("closeSize: " + closeSize);

					lp.height = closeSize;
					rlBdateBottom.setLayoutParams(lp);
					rlBdateVisibility.setVisibility(View.INVISIBLE);
					ivBdateTop.setImageResource(Manager_Util.getIdentifier(ProfileActivity.this, "arrow_right", "drawable"));
				}
			}
		});

		// if user is already logged in, there is user object in MLApplication
		// then just display stuff
		if (MLApplication.user != null) {
			User u = MLApplication.user;

			tvLogin.setText(u.getNickname());
			tvEmailTop.setText(u.getEmail());
			tvEmailBottom.setText(u.getEmail());
			try {
				// The birthday is split at the T of a date-time string to keep the date, e.g.
				// "1990-05-01T00:00:00" becomes "1990-05-01". A null birthday throws here and is
				// caught, leaving both birthday fields as they were.
				tvBdateTop.setText(u.getBirthday().split("T")[0]);
				tvBdateBottom.setText(u.getBirthday().split("T")[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// userimage
			String fbid = u.getFacebookId();
			if (fbid != null) {
				
				// The Graph API picture address is built from the Facebook id, and ImageLoader
				// fetches it asynchronously into ivProfile with default display options.
				String fbPictureUrl = "http://graph.facebook.com/" + fbid + "/picture?type=normal";				

				ImageLoader imageLoader = ImageLoader.getInstance();				
				imageLoader.displayImage(fbPictureUrl, ivProfile, null, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The image wrapper is revealed only when a non-null bitmap arrives, so
						// failed or cancelled loads leave it as the layout set it.
						if (loadedImage != null) {
							rlProfileImageWrapper.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
				
			} else {
				// Without a Facebook id no picture is requested and the image view is removed from
				// the layout.
				ivProfile.setVisibility(View.GONE);
			}
		}

		cbAgree = (CheckBox) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "cb_accept_newsletter", "id"));
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Newsletter consent reads as false when it has never been stored.
		boolean agreed = sharedPreferences.getBoolean("AGREE_NEWSLETTER", false);
		cbAgree.setChecked(agreed);
		cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				// commit writes synchronously, so the stored flag matches the checkbox as soon as
				// this listener returns.
				editor.putBoolean("AGREE_NEWSLETTER", cbAgree.isChecked());
				editor.commit();
			}
		});
		Tools.setLightFont(cbAgree);

		btnUpdate = (Button) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "btn_update_profile", "id"));
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Picks the new and old passwords to send. Facebook users send empty strings for
				// both. Others send the password field as the new password, falling back to the
				// login password when the field is blank, so an untouched field sends the current
				// password as both new and old. Both are hashed by Tools.stringToSha1 in the call
				// below.
				String oldPass = MLApplication.getPasswordFromLogin();
				if (MLApplication.userMode.equals(MLApplication.USER_MODE.USER_FB)) {
					passFromField = "";
					oldPass = "";
				} else {
					passFromField = tvPasswordBottom.getText().toString();
					if (passFromField == null || passFromField.length() < 1) {
						passFromField = MLApplication.getPasswordFromLogin();
					}
				}
				progress.setVisibility(View.VISIBLE);
				// Reads the id and nickname of MLApplication.user, so a user must be set before
				// this button is used; the nickname is sent unchanged because this screen does not
				// edit it.
				ProfileProvider.update(MLApplication.user.getId(), MLApplication.user.getNickname(), Tools.stringToSha1(passFromField), Tools.stringToSha1(oldPass), tvEmailBottom.getText().toString(),
						tvBdateBottom.getText().toString(),
						ProfileActivity.this);
			}
		});
		
		btnLogoutAndExit = (Button) this.findViewById(Manager_Util.getIdentifier(ProfileActivity.this, "btn_logut_and_exit", "id"));
		btnLogoutAndExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The exit flag is set and the Facebook session ended before finish() closes this
				// screen.
				MLApplication.exitFlag = true;
				LoginActivity.callFacebookLogout(ProfileActivity.this);
				ProfileActivity.this.finish();
			}
		});

		// Birthday editing is locked when the user record reports the birthday as already changed;
		// with no user the field stays editable.
		if (MLApplication.user != null && MLApplication.user.isBirthdayChanged()) {
			tvBdateBottom.setEnabled(false);
		} else {
			tvBdateBottom.setEnabled(true);
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume: for Facebook-mode users the password header is disabled, so
		// taps no longer reach its click listener and the password section cannot be expanded.
		if (MLApplication.userMode.equals(MLApplication.USER_MODE.USER_FB)) {
			// this user is authenticated against facebook
			rlPasswordTop.setEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(Manager_Util.getIdentifier(ProfileActivity.this, "game_list", "menu"), menu);
		// The first item of the game_list menu is used to show the nickname.
		MenuItem mi = menu.getItem(0);

		if (MLApplication.user != null) {

			String userName = MLApplication.user.getNickname();
			// Nicknames of 13 or more characters are cut to their first 12 plus "...", e.g. a
			// 15-character name shows 12 characters and the ellipsis; names of 12 or fewer appear
			// whole.
			if (userName.length() < 13) {
				mi.setTitle(userName);
				mi.setTitleCondensed(userName);
			} else {
				mi.setTitle(userName.subSequence(0, 12) + "...");
				mi.setTitleCondensed(userName.subSequence(0, 12) + "...");
			}
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the home item closes the screen, yet every selection returns true and so counts as
		// handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	/**
	 * Called by ProfileProvider with the update result. On success with a returned user it stores
	 * passFromField as the login password, refreshes the top email and birthday labels and
	 * replaces MLApplication.user. On both outcomes it hides the progress bar, shows a toast and
	 * closes the screen.
	 */
	@Override
	public void profileUpdated(boolean success, User user) {
		
		String message = "Zaktualizowano profil";
		progress.setVisibility(View.INVISIBLE);

		if (success && user != null) {
			MLApplication.setPasswordFromLogin(passFromField);

			tvEmailTop.setText(user.getEmail());
			try {
				// Same date trimming as in onCreate; a null birthday is caught and the label keeps
				// its old text.
				tvBdateTop.setText(user.getBirthday().split("T")[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			MLApplication.user = user;

			// This is the raw field text rather than passFromField, so when the field was blank
			// and the login password was re-sent, the saved credentials are left untouched.
			String bottomPass = tvPasswordBottom.getText().toString();
			// The saved credentials follow the new password only when the user chose to save them
			if (bottomPass != null && bottomPass.length() > 0
					&& PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this).getBoolean("USER_CREDS_SAVE", false)) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("USER_PASS", bottomPass);
				editor.commit();
			}

		} else {
			// Failure covers both an unsuccessful result and a success reported without a user
			// object.
			message = "Nieudana aktualizacja profilu";
		}

		Toast t = Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG);
		t.show();
		// The screen closes after both outcomes, so a failed update must be retried by reopening
		// the profile.
		ProfileActivity.this.finish();

	}
}
