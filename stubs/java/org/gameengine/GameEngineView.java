/*
 * Stand-in for the game engine that ActDragonVillage hosts (the engine and its native code are
 * not part of this project). A plain view that keeps and logs what the app hands the game.
 */
package org.gameengine;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class GameEngineView extends View {
	private static final String TAG = "GameEngine";
	private static String lastLoginDate = null;
	private static Integer lastGemCount = null;

	public GameEngineView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(20, 70, 40));
	}

	/** The login result: the account's creation date, "" when the player left the login. */
	public static synchronized void onLoginDone(String createdAt) {
		lastLoginDate = createdAt;
		Log.i(TAG, "login done: " + createdAt);
	}

	/** A purchase result: the gem count bought, 0 cancelled, negative on failure. */
	public static synchronized void onGemUpdate(int gems) {
		lastGemCount = gems;
		Log.i(TAG, "gem update: " + gems);
	}

	public static synchronized String getLastLoginDate() {
		return lastLoginDate;
	}

	public static synchronized Integer getLastGemCount() {
		return lastGemCount;
	}
}
