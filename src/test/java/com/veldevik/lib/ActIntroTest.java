package com.veldevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class ActIntroTest {

	@Test
	public void launchShowsTheLogosThenOpensTheGameScreen() {
		ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
		ShadowActivity shadow = shadowOf(intro);
		Intent[] next = new Intent[1];
		Loop.until(() -> (next[0] = shadow.getNextStartedActivity()) != null);

		assertEquals(ActDragonVillage.class.getName(), next[0].getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}
}
