/*
 * Shows the game list and an optional HTML banner under a dark custom action bar. onCreate sets up
 * the views and starts two requests, GameDataProvider.getGameList and
 * BannerDataProvider.getBanner, passing itself as the listener. gamesReceived fills the ListView
 * and hides the spinner, and bannerReceived sizes the WebView and then shows or hides it. The
 * options menu shows the logged-in nickname and opens ProfileActivity, and MLApplication.exitFlag
 * closes the screen on resume.
 */
package com.veldevik.lib;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.veldevik.lib.games.Game;
import com.veldevik.lib.games.GameListAdapter;
import com.veldevik.lib.listener.BannerListener;
import com.veldevik.lib.listener.GameListListener;
import com.veldevik.lib.manager.Manager_Util;
import com.veldevik.lib.provider.BannerDataProvider;
import com.veldevik.lib.provider.GameDataProvider;
import com.veldevik.lib.utils.Tools;

import java.util.List;

public class GameListActivity extends SherlockActivity implements
GameListListener, BannerListener {

	/**
	 * Filled by gamesReceived; the progress bar stays visible until then.
	 */
	ListView listView;
	ProgressBar progress;

	TextView tvTitle;
	WebView wvBanner;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Manager_Util.getIdentifier(this, "activity_game_list", "layout"));

		// set actionbar icon and title bg
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setTitle("");
		// The ab_title layout takes the place of the emptied title, and it only appears because
		// setDisplayShowCustomEnabled is true.
		getSupportActionBar().setCustomView(Manager_Util.getIdentifier(this, "ab_title", "layout"));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#242424")));

		// view initializations
		this.progress 	= (ProgressBar)findViewById(Manager_Util.getIdentifier(this, "progress", "id"));
		// LightingColorFilter computes each channel as value × mul / 255 + add. Black as mul sets
		// every RGB channel to 0, and red as add sets red to 255, so the spinner draws as pure red
		// (255,0,0) with its alpha kept.
		this.progress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, Color.RED));
		
		this.listView 	= (ListView)findViewById(Manager_Util.getIdentifier(this, "listView1", "id"));
		this.listView.setVerticalFadingEdgeEnabled(false);

		this.tvTitle = (TextView)findViewById(Manager_Util.getIdentifier(this, "tv_title", "id"));
		Tools.setLightFont(tvTitle);

		wvBanner = (WebView)findViewById(Manager_Util.getIdentifier(this, "wv_banner", "id"));
		wvBanner.setHorizontalScrollBarEnabled(false);
		wvBanner.setVerticalScrollBarEnabled(false);

		// get list of games
		GameDataProvider.getGameList(this);

		// get banner
		BannerDataProvider.getBanner(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
		// While exitFlag is true, every return to this screen finishes it.
		if (MLApplication.exitFlag) {
			finish();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(Manager_Util.getIdentifier(this, "game_list", "menu"), menu);

		// Item 0 is taken as the nickname entry, so the game_list menu must keep that item first.
		MenuItem mi = menu.getItem(0);

		if (MLApplication.user != null) {
			String username = MLApplication.user.getNickname();
			// Names of up to 12 characters show whole. Longer ones keep their first 12 characters
			// plus "...", so a 15-character name shows as 12 characters followed by "...".
			if (username.length() < 13) {
				mi.setTitle(username);
				mi.setTitleCondensed(username);
			} else {
				mi.setTitle(username.subSequence(0, 12) + "...");
				mi.setTitleCondensed(username.subSequence(0, 12) + "...");
			}

		} else {
			// With no logged-in user, the nickname item is both hidden and disabled.
			mi.setVisible(false);
			mi.setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only show_profile triggers an action, but every item returns true, so each selection
		// counts as handled.
		if (item.getItemId() == Manager_Util.getIdentifier(this, "show_profile", "id")) {
			Intent intent = new Intent(GameListActivity.this, ProfileActivity.class);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public void gamesReceived(boolean success, List<Game> games) {
		// The count is logged only when games is non-null and logging is on; the adapter is built
		// with games in either case.
		if(games != null && MLApplication.enableLogs) {
			System.out.println("[xxx] number of games received: " + games.size());
		}

		GameListAdapter adapter = new GameListAdapter(GameListActivity.this, 
				Manager_Util.getIdentifier(this, "game_row", "layout"), games);
		listView.setAdapter(adapter);

		// hide progress icon
		progress.setVisibility(ProgressBar.INVISIBLE);
	}

	/*
	 * (non-Javadoc)
	 * @see com.veldevik.lib.listener.BannerListener#bannerReceived(boolean, int, java.lang.String)
	 */
	@Override
	public void bannerReceived(boolean success, int height, String content) {
		// Null or empty content hides the banner with GONE, so it takes up no layout space.
		if(content != null && !content.equals("")) {
			try {
				// With a null base URL, the HTML loads with no base for resolving relative links.
				wvBanner.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

				ViewGroup.LayoutParams lp = wvBanner.getLayoutParams();

				// get density
				DisplayMetrics dMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

				// height is taken in dp. With density 2.0, a height of 50 becomes 100 px, and the
				// int cast truncates, so 1.5 × 33 = 49.5 gives 49.
				float pixelHeight = dMetrics.density * height;
				lp.height = (int)pixelHeight;

				wvBanner.setLayoutParams(lp);
				wvBanner.setVisibility(View.VISIBLE);
			}
			catch(Exception e) {
				// Any failure while loading or resizing leaves the banner hidden rather than half
				// set up.
				e.printStackTrace();
				wvBanner.setVisibility(View.GONE);
			}
		} else {
			wvBanner.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}
}
