package com.veldevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import com.veldevik.lib.user.User;
import com.veldevik.lib.utils.Tools;

import java.util.Collections;

import org.gameengine.GameEngineView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AccountScreens {

	/**
	 * The account stores Tools.stringToSha1 of the password, yet the later login with the plain
	 * "secret" succeeds. So the screen sends the same SHA-1 form of what is typed.
	 */
	@Test
	public void loginWithNicknameAndPassword() {
		// a nickname with a space, as registration accepts it
		StandIns.BACKEND.createAccount("Anna Nowak", Tools.stringToSha1("secret"), "anna@example.com", "1990-05-01", null);

		// a wrong password, then an error from the backend: no login, and the screen stays for another try
		LoginActivity login = typeLogin("Anna Nowak", "wrong", true);
		// The nickname field asks for the plain text keyboard class, which allows the space in
		// this nickname.
		assertEquals(InputType.TYPE_CLASS_TEXT, inputClass(view(login, "tv_login")));
		// Exact toast counts show that each failed try gives exactly one toast.
		Loop.until(() -> ShadowToast.shownToastCount() == 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Niepoprawna nazwa"));
		// With the backend down, even the right password fails with the same message as a wrong
		// one.
		StandIns.BACKEND.setDown(true);
		((EditText) view(login, "tv_pass")).setText("secret");
		view(login, "btn_login").performClick();
		Loop.until(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Niepoprawna nazwa"));
		assertNull(MLApplication.user);
		// The screen stays open for another try.
		assertFalse(login.isFinishing());

		StandIns.BACKEND.setDown(false);
		// The fields still hold the nickname and "secret", so this click retries with the backend
		// back up.
		view(login, "btn_login").performClick();
		Loop.until(() -> MLApplication.user != null);
		// A successful login closes the screen.
		assertTrue(login.isFinishing());
		assertEquals("Anna Nowak", MLApplication.user.getNickname());
		// The engine gets the account's createdAt as its last login date.
		assertEquals(MLApplication.user.getCreatedAt(), GameEngineView.getLastLoginDate());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
		// cb_save_creds was checked, so the nickname and the plain password are saved in the
		// default preferences.
		assertEquals("Anna Nowak", prefs.getString("USER_LOGIN", null));
		assertEquals("secret", prefs.getString("USER_PASS", null));
	}

	@Test
	public void facebookLoginRegistersANewPlayerThenKnowsHimByAnyToken() {
		StandIns.GRAPH.addUser("fb-token", "1001", "janek", "janek@example.com");
		LoginActivity login = facebookLogin("fb-token");

		Intent[] next = new Intent[1];
		// An unknown Facebook player is sent to registration in FB mode, with login and email
		// prefilled from Graph.
		Loop.until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(RegistrationNewActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("FB", next[0].getStringExtra("MODE"));
		assertEquals("janek", next[0].getStringExtra("FIELD_LOGIN"));
		assertEquals("janek@example.com", next[0].getStringExtra("FIELD_EMAIL"));

		RegistrationNewActivity registration = Robolectric.buildActivity(RegistrationNewActivity.class, next[0]).setup().get();
		((CheckBox) view(registration, "cb_accept_regulations")).setChecked(true);
		// Registering starts a login screen, and building that screen from its intent finishes the
		// login.
		view(registration, "btn_register").performClick();
		Loop.until(() -> (next[0] = shadowOf(registration).getNextStartedActivity()) != null);
		Robolectric.buildActivity(LoginActivity.class, next[0]).setup();
		Loop.until(() -> MLApplication.user != null);
		assertEquals("janek", MLApplication.user.getNickname());
		assertEquals("1001", MLApplication.user.getFacebookId());
		// one registration screen for one login
		assertNull(shadowOf(login).getNextStartedActivity());

		// the same player logs out and in again, with a new token: one request, logged in once
		LoginActivity.callFacebookLogout(login);
		// Clearing the user lets the wait below see the new login.
		MLApplication.user = null;
		StandIns.GRAPH.addUser("fb-token-2", "1001", "janek", "janek@example.com");
		// The request count is taken before the login, so the check below proves exactly one
		// request.
		int requests = facebookLogins();
		facebookLogin("fb-token-2");
		Loop.until(() -> MLApplication.user != null);
		long end = System.currentTimeMillis() + 1000;
		// The extra second gives a duplicate request time to show up in the count.
		Loop.until(() -> System.currentTimeMillis() > end);
		assertEquals("1001", MLApplication.user.getFacebookId());
		assertEquals(requests + 1, facebookLogins());
	}

	private static int facebookLogins() {
		return Collections.frequency(StandIns.BACKEND.requests(), "/user/loginAccountWithFacebook");
	}

	@Test
	public void leavingTheLoginGivesTheGameNoUser() {
		// A user is set first, so the test can see that closing clears it.
		MLApplication.user = new User();
		LoginActivity closed = Robolectric.buildActivity(LoginActivity.class).setup().get();
		view(closed, "iv_close_floating_login").performClick();
		assertTrue(closed.isFinishing());
		assertNull(MLApplication.user);
		// Closing also resets the engine's last login date to "".
		assertEquals("", GameEngineView.getLastLoginDate());

		MLApplication.user = new User();
		// The engine is given a date, so the test can see that the back press clears it too.
		GameEngineView.onLoginDone("2020-01-01");
		LoginActivity back = Robolectric.buildActivity(LoginActivity.class).setup().get();
		back.onBackPressed();
		assertTrue(back.isFinishing());
		assertNull(MLApplication.user);
		assertEquals("", GameEngineView.getLastLoginDate());

		LoginActivity forgot = Robolectric.buildActivity(LoginActivity.class).setup().get();
		view(forgot, "tv_forgot_click").performClick();
		// The forgot-password link starts an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(forgot).getNextStartedActivity().getAction());
	}

	@Test
	public void loginScreenRegistersForPushAndTellsTheBackend() {
		// the backend cannot keep the id: it is not marked as kept, and the next start sends it again
		StandIns.BACKEND.setDown(true);
		// The push state is kept in this screen's own private preferences file.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		SharedPreferences prefs = login.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);
		// Even with the backend down, the screen registers and sends the id to /gcm/addGCM.
		Loop.until(() -> StandIns.BACKEND.requests().contains("/gcm/addGCM"));
		long end = System.currentTimeMillis() + 1000;
		// One more second lets the failed answer be handled before the flag is checked.
		Loop.until(() -> System.currentTimeMillis() > end);
		assertFalse(prefs.getBoolean(LoginActivity.PROPERTY_REG_ID_SAVED_IN_BACKEND, false));

		StandIns.BACKEND.setDown(false);
		// A new login screen is the next start, and it sends the stored id again.
		Robolectric.buildActivity(LoginActivity.class).setup();
		// The backend now holds the same id that the app stored under PROPERTY_REG_ID.
		Loop.until(() -> StandIns.BACKEND.gcmIds().contains(prefs.getString(LoginActivity.PROPERTY_REG_ID, "")));
		Loop.until(() -> prefs.getBoolean(LoginActivity.PROPERTY_REG_ID_SAVED_IN_BACKEND, false));
	}
}
