package com.veldevik.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.veldevik.lib.manager.Manager_Util;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.Serializable;
import java.util.Arrays;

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

	/** The class of text that a keyboard is asked for. */
	static int inputClass(EditText field) {
		return field.getInputType() & InputType.TYPE_MASK_CLASS;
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

	/**
	 * Logs in with Facebook as Android does: the login button starts Facebook's login dialog, the
	 * login screen is paused, the dialog's answer (this access token) comes back through
	 * onActivityResult, and the screen resumes.
	 */
	static LoginActivity facebookLogin(String token) {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		view(login, "btn_login_facebook_native").performClick();
		Intent dialog = shadowOf(login).getNextStartedActivity();
		assertEquals("com.facebook.LoginActivity", dialog.getComponent().getClassName());
		controller.pause();
		Object request = dialog.getSerializableExtra("request");
		Object answer = ReflectionHelpers.callStaticMethod(
				ReflectionHelpers.loadClass(login.getClassLoader(), "com.facebook.AuthorizationClient$Result"), "createTokenResult",
				ClassParameter.from(request.getClass(), request),
				ClassParameter.from(AccessToken.class, AccessToken.createFromExistingAccessToken(token, null, null,
						AccessTokenSource.WEB_VIEW, Arrays.asList("email"))));
		shadowOf(login).receiveResult(dialog, Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) answer));
		controller.resume();
		return login;
	}
}
