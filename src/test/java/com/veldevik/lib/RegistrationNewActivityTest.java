package com.veldevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class RegistrationNewActivityTest extends AccountScreens {

	/**
	 * Builds a registration screen from the intent and fills in the nickname, the password secret
	 * and an email made from the nickname. It then sets the regulations box and presses register,
	 * leaving the caller to check the outcome.
	 */
	private static RegistrationNewActivity fill(Intent intent, String nickname, boolean regulations) {
		RegistrationNewActivity registration = Robolectric.buildActivity(RegistrationNewActivity.class, intent).setup().get();
		((EditText) view(registration, "tv_login")).setText(nickname);
		((EditText) view(registration, "tv_pass")).setText("secret");
		((EditText) view(registration, "tv_email")).setText(nickname + "@example.com");
		((CheckBox) view(registration, "cb_accept_regulations")).setChecked(regulations);
		view(registration, "btn_register").performClick();
		return registration;
	}

	@Test
	public void registrationFromTheLoginScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		view(login, "btn_register").performClick();
		Intent regular = shadowOf(login).getNextStartedActivity();

		RegistrationNewActivity unchecked = fill(regular, "ola", false);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Musisz"));
		assertEquals(InputType.TYPE_CLASS_TEXT, inputClass(view(unchecked, "tv_login")));
		assertEquals(InputType.TYPE_CLASS_TEXT, inputClass(view(unchecked, "tv_email")));

		RegistrationNewActivity registration = fill(regular, "ola", true);
		// One-slot array so the lambda can keep the intent it found.
		Intent[] next = new Intent[1];
		Loop.until(() -> (next[0] = shadowOf(registration).getNextStartedActivity()) != null);
		// Exactly one createAccount request: the unchecked attempt above sent none.
		assertEquals(1, Collections.frequency(StandIns.BACKEND.requests(), "/user/createAccount"));
		assertFalse(StandIns.BACKEND.lastQuery("/user/createAccount").contains("password"));
		assertEquals("REGULAR_REGISTRATION", next[0].getStringExtra("MODE"));
		LoginActivity back = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
		assertEquals("ola", ((EditText) view(back, "tv_login")).getText().toString());
		assertEquals("secret", ((EditText) view(back, "tv_pass")).getText().toString());

		fill(regular, "ola", true);
		Loop.until(() -> "The nickname ola is already taken".equals(ShadowToast.getTextOfLatestToast()));
	}
}
