package com.veldevik.lib;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.Session;
import com.veldevik.lib.manager.Manager_Util;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;
import testsupport.Loop;

/** What the account tests share: the stand-ins, a clean app and Facebook SDK state, views by name. */
abstract class AccountScreens {

	@Before
	public void startStandIns() throws Exception {
		StandIns.start();
		StandIns.reset();
		MLApplication.user = null;
		MLApplication.exitFlag = false;
		MLApplication.userMode = MLApplication.USER_MODE.USER_REGULAR;
		// The Facebook SDK keeps its session, first context and broadcasts in static fields.
		ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	static <T extends View> T view(Activity activity, String name) {
		return activity.findViewById(Manager_Util.getIdentifier(activity, name, "id"));
	}

	/** Types into the login screen and presses btn_login. */
	static LoginActivity typeLogin(String nickname, String password, boolean saveCredentials) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) view(login, "tv_login")).setText(nickname);
		((EditText) view(login, "tv_pass")).setText(password);
		((CheckBox) view(login, "cb_save_creds")).setChecked(saveCredentials);
		view(login, "btn_login").performClick();
		return login;
	}

	static void login(String nickname, String password) {
		typeLogin(nickname, password, false);
		Loop.until(() -> MLApplication.user != null);
	}
}
