package com.veldevik.lib.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.amazon.inapp.purchasing.PurchasingManager;

import org.gameengine.GameEngineView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class InApp_AmazonTest {

	/** Opens the purchase screen as ActDragonVillage does, and waits until it closes. */
	private static void buy(String itemId, int userNo) {
		Intent intent = new Intent().putExtra("itemId", itemId).putExtra("userNo", userNo);
		InApp_Amazon screen = Robolectric.buildActivity(InApp_Amazon.class, intent).setup().get();
		// The stub posts its answers to the main looper, so they arrive only while Loop runs it.
		Loop.until(screen::isFinishing);
	}

	@Test
	public void successGivesTheGemsAndLogsAtTheShopFailureGivesZero() throws Exception {
		StandIns.start();
		StandIns.reset();
		// Covers one purchase request only; initiatePurchaseRequest clears the flag, so the second
		// buy fails.
		PurchasingManager.payNextPurchase();
		buy("gem70_3", 7);
		assertEquals(Integer.valueOf(70), GameEngineView.getLastGemCount());
		Loop.until(() -> StandIns.SHOP.lines().size() == 1);
		String line = StandIns.SHOP.lines().get(0);
		assertTrue(line, line.contains("userNo=7") && line.contains("itemCode=70"));

		buy("gem70_3", 7);
		assertEquals(Integer.valueOf(0), GameEngineView.getLastGemCount());
	}
}
