package com.veldevik.lib.purchase;

import static org.junit.Assert.assertEquals;

import com.skplanet.dodo.IapPlugin;

import org.gameengine.GameEngineView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class InApp_TstoreTest {

	@Test
	public void paidCodeGivesTheGemsAnyOtherIsToastedAndGivesZero() throws Exception {
		StandIns.start();
		StandIns.reset();
		IapPlugin.payNextPayment();
		new InApp_Tstore(RuntimeEnvironment.getApplication()).requestPurchase(7, "gem25_3");
		Loop.until(() -> Integer.valueOf(25).equals(GameEngineView.getLastGemCount()));

		// No payNextPayment precedes this request, and the test expects it to fail.
		new InApp_Tstore(RuntimeEnvironment.getApplication()).requestPurchase(7, "gem25_3");
		Loop.until(() -> Integer.valueOf(0).equals(GameEngineView.getLastGemCount()));
		assertEquals(IapPlugin.PAYMENT_FAILED_MESSAGE, ShadowToast.getTextOfLatestToast());
	}
}
