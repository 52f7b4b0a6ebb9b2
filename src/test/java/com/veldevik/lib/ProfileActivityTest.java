package com.veldevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevik.lib.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends AccountScreens {

	/**
	 * Returns the current text of the named TextView.
	 */
	private static String text(ProfileActivity profile, String name) {
		return ((TextView) view(profile, name)).getText().toString();
	}

	@Test
	public void profileShowsTheUserAndUpdatesIt() {
		StandIns.BACKEND.createAccount("anna", Tools.stringToSha1("secret"), "anna@example.com", "1990-05-01", null);
		login("anna", "secret");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals("anna", text(profile, "tv_profile_login"));
		assertEquals("anna@example.com", text(profile, "tv_email_top"));
		// The screen shows only the date part of the birthday.
		assertEquals("1990-05-01", text(profile, "tv_bdate_top"));

		View section = view(profile, "rl_email_visibility");
		view(profile, "rl_email_top").performClick();
		// Clicking the email header toggles the section between VISIBLE and INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, section.getVisibility());
		view(profile, "rl_email_top").performClick();
		assertEquals(View.INVISIBLE, section.getVisibility());

		((EditText) view(profile, "tv_email_bottom")).setText("anna@smoki.pl");
		((EditText) view(profile, "tv_password_bottom")).setText("nowe");
		view(profile, "btn_update_profile").performClick();
		// The screen finishes after an update, whether it succeeded or failed.
		Loop.until(profile::isFinishing);
		assertEquals("Zaktualizowano profil", ShadowToast.getTextOfLatestToast());
		assertEquals("anna@smoki.pl", MLApplication.user.getEmail());
		// The recorded editAccount query has no password parameter, even though a new password was
		// typed.
		assertFalse(StandIns.BACKEND.lastQuery("/user/editAccount").contains("password"));
		// the login was made without saving the credentials: the new password is not saved either
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(profile).getString("USER_PASS", null));

		// With a password the backend rejects, the next update fails, and the screen still
		// finishes.
		MLApplication.setPasswordFromLogin("wrong");
		ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		view(again, "btn_update_profile").performClick();
		Loop.until(again::isFinishing);
		assertEquals("Nieudana aktualizacja profilu", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookPlayerSeesHisPicture() {
		StandIns.GRAPH.addUser("fb-token", "1001", "janek", "janek@example.com");
		// This account has no password, only the Facebook token.
		StandIns.BACKEND.createAccount("janek", null, "janek@example.com", null, "fb-token");
		facebookLogin("fb-token");
		Loop.until(() -> MLApplication.user != null);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		View picture = view(profile, "rl_profile_image_wrapper");
		// The picture wrapper is shown once loading completes after setup.
		Loop.until(() -> picture.getVisibility() == View.VISIBLE);
	}

	@Test
	public void logoutAndExitClosesTheGameListAndTheGame() {
		ActivityController<ActDragonVillage> game = Robolectric.buildActivity(ActDragonVillage.class).setup();
		ActivityController<GameListActivity> list = Robolectric.buildActivity(GameListActivity.class).setup();
		// The profile is built last, so it is the screen on top.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		game.pause();
		// The game and the list are paused, as they would be under the profile.
		list.pause();
		view(profile, "btn_logut_and_exit").performClick();
		assertTrue(profile.isFinishing());
		list.resume();
		// The list closes itself when it resumes after the exit.
		assertTrue(list.get().isFinishing());
		game.resume();
		// The game likewise closes itself when it resumes.
		assertTrue(game.get().isFinishing());

		// the next start: the game list and the login stay open
		assertFalse(Robolectric.buildActivity(GameListActivity.class).setup().get().isFinishing());
		assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
	}
}
