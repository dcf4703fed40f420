/*
 * Checks the start-up and the Home tab: catalogue and ads cached into DBHelper, the ad pager with
 * its guide dots, an ad opening WebActivity, and the bottom tab bar with its back-twice-to-exit
 * rule. The ad tests read DBHelper directly to learn which ads the UI should show. One test seeds
 * the cache before launch and holds the StandIn class lock, so it can watch the cached ads being
 * replaced by fewer fresh ones. Views are checked by title text, text colours and the drawable
 * resource each guide dot was created from.
 */
package com.brirolor.mrlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolor.mrlife.util.DBHelper;
import com.brirolor.mrlife.util.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Launcher;
import standin.StandIn;

/** Jobs 1 to 3: the start, the Home ads, the tabs. */
public class HomeTest extends AppTestBase {

	@Test
	public void startCachesCatalogueAndAdsAndShowsHome() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		assertEquals(str(R.string.home), text(main, R.id.tvTitle));
		assertNotNull(main.findViewById(R.id.home_furnishing_ll));
		DBHelper db = DBHelper.getInstance(main);
		// Start-up fills the database in the background; the test waits until category 2 has more
		// than nine services and more than one ad is cached.
		Launcher.waitFor(() -> db.getServices(2).size() > 9 && db.getAllAds().size() > 1);
		int ads = db.getAllAds().size();
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.adGuideDotLL);
		// There is one guide dot per cached ad, and the pager holds the same number of pages.
		Launcher.waitFor(() -> dots.getChildCount() == ads);
		assertEquals(ads, ((ViewPager) main.findViewById(R.id.viewPagerAd)).getAdapter().getCount());
		// A client id is created at start and stored in the private "config" preferences under
		// "clientid".
		assertFalse(Util.clientID.equals(""));
		assertEquals(Util.clientID, main.getSharedPreferences("config", Context.MODE_PRIVATE).getString("clientid", ""));
	}

	@Test
	public void tappingAnAdOpensItsPage() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		ViewPager ads = (ViewPager) main.findViewById(R.id.viewPagerAd);
		// Pages are added after the adapter is set, so both are awaited before the first page is
		// taken.
		Launcher.waitFor(() -> ads.getAdapter() != null && ads.getChildCount() > 0);
		ImageView first = (ImageView) ads.getChildAt(0);
		Launcher.waitFor(() -> first.getDrawable() != null);
		// Clicking the first ad page opens WebActivity with the title and link of the first cached
		// ad.
		first.performClick();
		Activity web = Launcher.open();
		assertTrue(web instanceof WebActivity);
		String title = DBHelper.getInstance(main).getAllAds().get(0).get("title").toString();
		String link = DBHelper.getInstance(main).getAllAds().get(0).get("link").toString();
		assertEquals(title, text(web, R.id.tvTitle));
		assertEquals(link, shadowOf((WebView) web.findViewById(R.id.wvAdPage)).getLastLoadedUrl());
	}

	private static int dotResource(LinearLayout dots, int i) {
		// The drawable a dot was created from tells whether it is the selected one.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void freshAdsFewerThanTheCachedOnesRebuildTheDots() throws Exception {
		DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		// The cache holds exactly four ads, each with its own page link, before the app launches.
		db.clearAds();
		for (int id = 1; id <= 4; id++)
			db.insertAd(id, 40 + id, "Cached ad " + id, "http://m.shop-server.example/promo/" + id);
		MainActivity main;
		synchronized (StandIn.class) {	// holds the server's answers, so the cached ads show first
			main = (MainActivity) Launcher.launch();
			LinearLayout cached = (LinearLayout) main.findViewById(R.id.adGuideDotLL);
			// The four cached ads must show as four dots, and the last page is selected, before
			// the lock is released.
			Launcher.waitFor(() -> cached.getChildCount() == 4);
			((ViewPager) main.findViewById(R.id.viewPagerAd)).setCurrentItem(3);
		}
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.adGuideDotLL);
		// Once the server answers, the dots are rebuilt to three, even though the selected page
		// lies past the end of the new list.
		Launcher.waitFor(() -> dots.getChildCount() == 3);
		((ViewPager) main.findViewById(R.id.viewPagerAd)).setCurrentItem(1);
		// After page 1 is selected, the test expects the first dot pressed and the second plain.
		assertEquals(R.drawable.shape_home_guide_message_oval_press, dotResource(dots, 0));
		assertEquals(R.drawable.shape_home_guide_message_oval, dotResource(dots, 1));
	}

	@Test
	public void tabsFollowBarAndSwipeAndBackTwiceExits() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		ViewPager tabs = (ViewPager) main.findViewById(R.id.viewpager);
		click(main, R.id.discovery_rl);
		// The discovery tab is page 1, and it titles the bar with the notification string.
		assertEquals(1, tabs.getCurrentItem());
		assertEquals(str(R.string.notification), text(main, R.id.tvTitle));
		// The selected tab's label turns red and the others turn black.
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.tvNotification)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.tvHome)).getCurrentTextColor());
		// Setting the page directly acts like a swipe, and the bar has to follow it.
		tabs.setCurrentItem(2);
		Launcher.run(100);
		assertEquals(str(R.string.my), text(main, R.id.tvTitle));
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.tvMy)).getCurrentTextColor());
		// While logged out, the My tab shows the version, the login prompt and no logout button.
		assertEquals("1.0", text(main, R.id.tvVersion));
		assertEquals(str(R.string.click_to_login), text(main, R.id.tvNickName));
		assertEquals(View.GONE, main.findViewById(R.id.btnLogout).getVisibility());

		// A full back press is a down event followed by an up event; the first press only toasts a
		// hint.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(str(R.string.click_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A second back press finishes the main activity.
		assertTrue(main.isFinishing());
	}
}
