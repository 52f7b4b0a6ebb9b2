package com.veldevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.veldevik.lib.manager.Manager_Util;
import com.veldevik.lib.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import standin.StandIns;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class GameListActivityTest extends AccountScreens {

	@Test
	public void gameListShowsMainPageGamesBannerAndNickname() {
		// Gson fills only the nickname, so every other field of this user is null.
		MLApplication.user = new Gson().fromJson("{\"nickname\":\"SmoczyWladca1990\"}", User.class);
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		ListView rows = view(list, "listView1");
		WebView banner = view(list, "wv_banner");
		// Both the rows and the banner height are set after loading, so the test waits for both.
		Loop.until(() -> rows.getAdapter() != null && banner.getLayoutParams().height > 0);

		assertEquals(2, rows.getAdapter().getCount());
		// The second row is built straight from the adapter with no view to reuse, not through the
		// list's layout.
		View row = rows.getAdapter().getView(1, null, rows);
		TextView name = row.findViewById(Manager_Util.getIdentifier(list, "tv_game_name", "id"));
		assertEquals("Garden Arena", name.getText().toString());
		ImageView icon = row.findViewById(Manager_Util.getIdentifier(list, "iv_game_icon", "id"));
		assertNotNull(icon.getDrawable());
		// The banner height is 50 dp converted to pixels: at density 2.0, (int)(50 * 2.0) is 100.
		assertEquals((int) (50 * list.getResources().getDisplayMetrics().density), banner.getLayoutParams().height);
		assertEquals(View.VISIBLE, banner.getVisibility());

		RoboMenu menu = new RoboMenu(list);
		list.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem profile = menu.findItem(Manager_Util.getIdentifier(list, "show_profile", "id"));
		// The 16-character nickname is cut to its first 12 characters plus "...".
		assertEquals("SmoczyWladca...", profile.getTitle().toString());
		list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, profile);
		assertEquals(ProfileActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// When the backend gives an empty banner, a newly built list hides the web view entirely
		// with GONE.
		StandIns.BACKEND.setBanner(0, "");
		WebView empty = view(Robolectric.buildActivity(GameListActivity.class).setup().get(), "wv_banner");
		Loop.until(() -> empty.getVisibility() == View.GONE);
	}
}
