package com.veldevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.veldevik.lib.purchase.InApp_Taiwan_Google;

import org.gameengine.GameEngineView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class ActDragonVillageTest {

	@Test
	public void gameScreenShowsTheEngineAndOpensLoginGameListAndPurchases() {
		Application app = RuntimeEnvironment.getApplication();
		StandIns.installPlayStore(app);
		ActDragonVillage game = Robolectric.buildActivity(ActDragonVillage.class).setup().get();
		// Work that setup posted to the main looper runs before the content view is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(game).getContentView() instanceof GameEngineView);

		// These static calls start their screens from the game activity instance, so the intents
		// appear in the game's shadow.
		ActDragonVillage.LoginMicroLizard();
		assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		ActDragonVillage.ShowGameList();
		assertEquals(GameListActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// The purchase goes to the Play Store's screen; its answer (the buyer cancels) comes back
		// through the game screen's onActivityResult
		GameEngineView.onGemUpdate(99);
		ActDragonVillage.InAppPurchase(3, "gem10_3");
		Activity store = Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The store screen's result code and intent are passed to the game with RC_REQUEST, as
		// Android would deliver them.
		game.onActivityResult(InApp_Taiwan_Google.RC_REQUEST, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		// The gem update may come later, and Integer.valueOf(0).equals also copes with a null last
		// count.
		Loop.until(() -> Integer.valueOf(0).equals(GameEngineView.getLastGemCount()));
	}
}
