package com.veldevik.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldevik.lib.purchase.InApp_Amazon;
import com.veldevik.lib.purchase.InApp_Taiwan_Google;
import com.veldevik.lib.purchase.InApp_Tstore;

import org.gameengine.GameEngineView;

/**
 * The game screen: shows the game engine's view. The game reaches the rest of the app through the
 * static bridges below, and gets its results back through LoginMicroLizardDone and
 * InAppPurchaseUpdateGem.
 */
public class ActDragonVillage extends Activity {
	private static ActDragonVillage mActivity = null;
	private static InApp_Taiwan_Google mInAppGoogle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(new GameEngineView(this));

		// Google Play billing is set up with the screen, so it is ready when the game buys.
		if (!"POLAND".equalsIgnoreCase("TSTORE") && !"POLAND".equalsIgnoreCase("AMAZON")) {
			mInAppGoogle = new InApp_Taiwan_Google(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// "Log out and exit" (ProfileActivity) closes the screens above and then the game.
		if (MLApplication.exitFlag) {
			MLApplication.exitFlag = false;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (mActivity == this) {
			mActivity = null;
			mInAppGoogle = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mInAppGoogle == null || !mInAppGoogle.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void LoginMicroLizard() {
		mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
	}

	public static void ShowGameList() {
		mActivity.startActivity(new Intent(mActivity, GameListActivity.class));
	}

	public static void InAppPurchase(int userNo, String itemId) {
		if ("POLAND".equalsIgnoreCase("TSTORE")) {
			new InApp_Tstore(mActivity).requestPurchase(userNo, itemId);
		} else if ("POLAND".equalsIgnoreCase("AMAZON")) {
			Intent intent = new Intent(mActivity, InApp_Amazon.class);
			intent.putExtra("itemId", itemId);
			intent.putExtra("userNo", userNo);
			mActivity.startActivity(intent);
		} else {
			mInAppGoogle.requestPurchase(userNo, itemId);
		}
	}

	public static void LoginMicroLizardDone(String createdAt) {
		GameEngineView.onLoginDone(createdAt);
	}

	public static void InAppPurchaseUpdateGem(int gem) {
		GameEngineView.onGemUpdate(gem);
	}
}
