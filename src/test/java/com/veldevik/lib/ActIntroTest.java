/*
 * Runs the intro activity three ways. The first is a plain launch that ends in the game screen.
 * The second is a launch stopped because a listed package is installed. The third is push
 * registration across launches. Installed packages are faked in the package manager's shadow by
 * install(). An installed push-services package makes registration possible, and a raised
 * versionCode makes the next launch register again.
 */
package com.veldevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.veldevik.dv_poland.R;
import com.veldevik.lib.manager.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class ActIntroTest {

	@Test
	public void launchShowsTheLogosThenOpensTheGameScreen() {
		ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
		ShadowActivity shadow = shadowOf(intro);
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent. getNextStartedActivity removes
		// the intent from the queue, so it has to be kept the moment it appears.
		Loop.until(() -> (next[0] = shadow.getNextStartedActivity()) != null);

		assertEquals(ActDragonVillage.class.getName(), next[0].getComponent().getClassName());
		// The intro finishes itself once it has started the game screen.
		assertTrue(intro.isFinishing());
		// No push services package here: no registration, and the launch goes on.
		assertEquals("", GCMRegistrar.getRegistrationId(intro));
	}

	@Test
	public void aListedCheatToolStopsTheLaunchWithAToast() {
		// This package name is on the launch's list of refused packages.
		install("cc.madkite.freedom");
		ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
		Loop.until(intro::isFinishing);
		// Ten seconds of looper time runs any delayed work, so a start scheduled late would still
		// show in the null check below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		assertEquals(intro.getString(R.string.system_hack), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	@Test
	public void firstLaunchRegistersForPushAndTheNextFindsTheStoredId() {
		// Installing the push-services package is what lets the launch register.
		install(GCMRegistrar.GSF_PACKAGE);
		Context app = RuntimeEnvironment.getApplication();
		launchToTheGameScreen();
		// Registration completes later than the launch, so the test waits until the stored id is
		// non-empty.
		Loop.until(() -> !GCMRegistrar.getRegistrationId(app).isEmpty());
		String first = GCMRegistrar.getRegistrationId(app);

		launchToTheGameScreen();
		// A second launch of the same version finds the stored id and keeps it.
		assertEquals(first, GCMRegistrar.getRegistrationId(app));

		// An update of the app drops the stored id: the launch after it registers again.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		launchToTheGameScreen();
		Loop.until(() -> !GCMRegistrar.getRegistrationId(app).isEmpty());
		// This needs the new registration to return an id different from the first one.
		assertNotEquals(first, GCMRegistrar.getRegistrationId(app));
	}

	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static void launchToTheGameScreen() {
		ShadowActivity intro = shadowOf(Robolectric.buildActivity(ActIntro.class).setup().get());
		// Returns once the intro has started its next screen. The intent is taken from the queue
		// here.
		Loop.until(() -> intro.getNextStartedActivity() != null);
	}
}
