package com.veldevik.lib.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.veldevik.lib.purchase.util.Purchase;

import org.gameengine.GameEngineView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class InApp_Taiwan_GoogleTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PlayBillingStandIn playStore;
	private InApp_Taiwan_Google google;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		StandIns.reset();
		// The device's Play Store answers the billing service's bind intent
		playStore = StandIns.installPlayStore(app);
		google = new InApp_Taiwan_Google(Robolectric.buildActivity(Activity.class).setup().get());
		shadowOf(Looper.getMainLooper()).idle();
		// A starting count of 99 keeps a leftover value from satisfying the waits.
		GameEngineView.onGemUpdate(99);
	}

	/** Buys gem10_3 for the user: the Play Store's purchase screen answers the app. */
	private Intent buy(int userNo) {
		google.requestPurchase(userNo, "gem10_3");
		Activity screen = Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		Intent answer = shadowOf(screen).getResultIntent();
		google.onActivityResult(InApp_Taiwan_Google.RC_REQUEST, shadowOf(screen).getResultCode(), answer);
		return answer;
	}

	private static void waitForGems(int gems) {
		Loop.until(() -> Integer.valueOf(gems).equals(GameEngineView.getLastGemCount()));
	}

	@Test
	public void cancelGivesZeroAndAnUnverifiablePurchaseFails() {
		buy(7);
		waitForGems(0);
		playStore.payNextPurchase();
		// Paid, but its signature is 256 zero bytes that no key verifies, so the count becomes -1.
		buy(7);
		waitForGems(-1);
	}

	@Test
	public void consumedPurchaseGivesTheGemsOnlyWhenTheShopTakesIt() throws Exception {
		// No key signs the stand-in's purchases: the test hands them on behind the signature check
		playStore.payNextPurchase();
		Purchase paid = new Purchase(buy(7).getStringExtra("INAPP_PURCHASE_DATA"));
		google.mHelper.consumeAsync(paid, google.mConsumeFinishedListener);
		waitForGems(10);
		playStore.payNextPurchase();
		paid = new Purchase(buy(0).getStringExtra("INAPP_PURCHASE_DATA"));
		google.mHelper.consumeAsync(paid, google.mConsumeFinishedListener);
		waitForGems(-2);
	}
}
