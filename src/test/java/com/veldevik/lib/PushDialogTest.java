/*
 * Robolectric tests for the push dialogs ActDialog and ActDialogAlert. Each test builds the
 * activity with open and reads the newest AlertDialog from ShadowAlertDialog. It checks the
 * dialog's title, message and buttons, presses a button with click, then checks which activity was
 * started and that the dialog activity is finishing. The middle test also sends a GCM message
 * broadcast and waits for the activity it starts, then opens that intent.
 */
package com.veldevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.veldevik.dv_poland.R;
import com.veldevik.lib.manager.GCMReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class PushDialogTest {

	@Test
	public void messageDialogShowsTheMessageUnderTheAppNameAndCloseFinishes() {
		// The MESSAGE extra becomes the dialog's message, under a title taken from the app_name
		// string.
		Activity dialog = open(ActDialog.class, new Intent().putExtra("MESSAGE", "Smok czeka"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialog.getString(R.string.app_name), shadowOf(alert).getTitle().toString());
		assertEquals("Smok czeka", shadowOf(alert).getMessage().toString());

		// Only finishing is asserted, so the close button need not let the activity be destroyed.
		click(alert, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void pushMessageOpensTheAlertWhoseExecuteStartsTheGameOnlyFromBehind() {
		open(ActDialogAlert.class, new Intent());
		// Opened with no extras, the alert hides its positive button.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

		Context app = RuntimeEnvironment.getApplication();
		// The shadow ActivityManager reports no running processes, the state the test name calls
		// being behind.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
		// The broadcast carries the text under the lowercase key message, not the activity's
		// MESSAGE extra.
		app.sendBroadcast(new Intent(GCMReceiver.INTENT_FROM_GCM_MESSAGE).putExtra("message", "Smok czeka"));
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		// The start may come from posted work, so the main looper is idled until an intent
		// appears; peek leaves it for the get below.
		Loop.until(() -> shadowApp.peekNextStartedActivity() != null);
		Intent opened = shadowApp.getNextStartedActivity();
		assertEquals(ActDialogAlert.class.getName(), opened.getComponent().getClassName());

		// The started intent itself must carry the message and turn on the execute button.
		Activity alert = open(ActDialogAlert.class, opened);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Smok czeka", shadowOf(dialog).getMessage().toString());
		assertEquals(alert.getString(R.string.system_execution), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ActIntro.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void holdAlertFromBehindHasTheKeyguardDismissedOnExecuteNotTurnedOff() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
		Activity alert = open(ActDialogAlert.class, new Intent().putExtra("MESSAGE", "Smok czeka").putExtra("HOLD", true));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		assertEquals(ActIntro.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
		// With HOLD, the window asks to dismiss the keyguard, while the shadow keyguard lock still
		// reports enabled.
		assertTrue((alert.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
	}

	private static Activity open(Class<? extends Activity> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void click(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		button.performClick();
		// Draining the main looper runs what the click posted, so finish and started activities
		// are visible to the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
