/*
 * Exercises the coupon and merchant screens against the seeded server data: the all-coupons list,
 * coupon details with the get-coupon flow, the merchant list and info screen, the user's own
 * coupons and the daily grab on Home. Tests reach screens through the AppTestBase click-and-open
 * helpers and wait on adapters and drawables that are filled asynchronously. Drawables are
 * identified by the resource they were created from. Two tests call the adapter and image loader
 * directly to pin the day-count arithmetic and the error path of a broken download. Multi-user
 * checks log out and log in with further phone numbers, so stock limits show up as different
 * answers per account.
 */
package com.brirolor.mrlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirolor.mrlife.ui.CouponsListAdapter;
import com.brirolor.mrlife.ui.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.Launcher;

/** Jobs 9 to 13: all coupons, coupon details, merchants, my coupons, the daily grab. */
public class CouponTest extends AppTestBase {

	/**
	 * Selects the discovery tab before clicking the coupons tile, and returns the list once its
	 * adapter is set.
	 */
	private static ListView openAllCoupons(MainActivity main) throws Exception {
		click(main, R.id.discovery_rl);
		return waitForList(clickAndOpen(main, R.id.coupons_rl), R.id.lvAllCoupons);
	}

	private static Activity openCoupon(ListView list, int position) throws Exception {
		// A null view is passed, with position and id given as the same index, so the item
		// listener must work without the row view.
		list.performItemClick(null, position, position);
		return Launcher.open();
	}

	private static int resourceOf(ImageView image) {
		// Identifies a drawable by the resource id Robolectric recorded when it was loaded, so
		// fallback images can be told apart.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/**
	 * java.util.Timer names its threads "Timer-" plus a number, so this snapshot lets a test spot
	 * a timer thread that a screen started and check that it ends.
	 */
	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-"))
				timers.add(t);
		return timers;
	}

	@Test
	public void allCouponsShowDaysLeftAndImagesAndOpenDetails() throws Exception {
		ListView list = openAllCoupons((MainActivity) Launcher.launch());
		// The seed holds five coupons. Rows 0, 3 and 4 cover a running coupon, an ended one and
		// one not yet started.
		assertEquals(5, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Comfort Home Services", text(first, R.id.tvMerchantName));
		assertEquals("Sofa cleaning at 8.5", text(first, R.id.tvCouponTitle));
		// The days-left count includes the end day itself, hence the plus one: an end day two days
		// after today shows 3.
		long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2027, 12, 31)) + 1;
		assertEquals(days + " " + str(R.string.days_left), text(first, R.id.tvDaysLeft));
		assertEquals(str(R.string.ended), text(list.getAdapter().getView(3, null, list), R.id.tvDaysLeft));
		assertEquals(str(R.string.not_start), text(list.getAdapter().getView(4, null, list), R.id.tvDaysLeft));
		// coupon 2 has no end time, a null description and a merchant without a page
		assertEquals("", text(list.getAdapter().getView(1, null, list), R.id.tvDaysLeft));
		ImageView downloaded = (ImageView) first.findViewById(R.id.imgCoupon);
		// The coupon image is downloaded in the background, so its drawable arrives later.
		Launcher.waitFor(() -> downloaded.getDrawable() != null);
		ImageView noImage = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.imgCoupon);
		// A coupon without an image shows a bundled drawable; for row 1 the test expects this
		// resource.
		assertEquals(R.drawable.coupon_building_material, resourceOf(noImage));

		Activity rate = openCoupon(list, 0);
		assertEquals("1", text(rate, R.id.tvCouponId));
		// Month and day are written without zero padding and joined by the "to" string.
		assertEquals("2026-1-1 " + str(R.string.to) + " 2027-12-31", text(rate, R.id.tvValidDate));
		assertEquals(str(R.string.rate_discount), text(rate, R.id.tvDiscountType));
		assertEquals("8.5" + str(R.string.discount), text(rate, R.id.tvDiscountRate));
		assertEquals("88 Maple Street", text(rate, R.id.tvMerchantAddress));
		Activity free = openCoupon(list, 1);
		assertEquals(str(R.string.free), text(free, R.id.tvDiscountRate));
		assertEquals("", text(free, R.id.tvDetails));
		click(free, R.id.rlMerchant);
		// The merchant of coupon 2 has no page, so tapping the merchant row starts no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Activity cash = openCoupon(list, 2);
		assertEquals(str(R.string.cash_discount), text(cash, R.id.tvDiscountType));
		// A cash discount is shown as a space, a minus sign and the amount printed as a double.
		assertEquals(" -20.0", text(cash, R.id.tvDiscountRate));
	}

	@Test
	public void couponDetailsShowMerchantAndGetCouponAnswers() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		ListView list = openAllCoupons(main);
		Activity details = openCoupon(list, 0);
		ImageView logo = (ImageView) details.findViewById(R.id.imgMerchant);
		Launcher.waitFor(() -> logo.getDrawable() != null);
		Activity merchant = clickAndOpen(details, R.id.rlMerchant);
		assertEquals("Comfort Home Services", text(merchant, R.id.tvMerchantName));

		// Without a login, asking for the coupon toasts a prompt and opens the login screen.
		clickExpecting(details, R.id.btnGetCoupon, R.string.please_first_login);
		assertTrue(Launcher.open() instanceof LoginActivity);
		login(main, PHONE, PASSWORD);
		// After a successful get, the details screen finishes itself.
		clickExpecting(details, R.id.btnGetCoupon, R.string.get_coupon_succeed);
		assertTrue(details.isFinishing());
		// Reopening the same coupon with the same account is refused.
		clickExpecting(openCoupon(list, 0), R.id.btnGetCoupon, R.string.coupon_cannot_get_again);

		clickExpecting(openCoupon(list, 1), R.id.btnGetCoupon, R.string.get_coupon_succeed);
		logout(main);
		login(main, "13800000001", PASSWORD);
		// The test expects the second account to find none of this coupon left after the first
		// account took one.
		clickExpecting(openCoupon(list, 1), R.id.btnGetCoupon, R.string.coupon_no_more);
	}

	@Test
	public void merchantsOpenInfoWithImagesAndCall() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		click(main, R.id.discovery_rl);
		ListView list = waitForList(clickAndOpen(main, R.id.merchants_rl), R.id.lvMerchants);
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 is used throughout: its info screen has an empty description and two images.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Bright Appliance Care", text(row, R.id.tvMerchantName));
		assertEquals("Home appliances", text(row, R.id.tvMerchantCategory));
		ImageView thumb = (ImageView) row.findViewById(R.id.imgMerchantThumb);
		Launcher.waitFor(() -> thumb.getDrawable() != null);

		// Timer threads alive before the info screen opens; the check at the end compares against
		// this set.
		Set<Thread> timers = timers();
		list.performItemClick(null, 1, 1);
		Activity info = Launcher.open();
		assertEquals("Bright Appliance Care", text(info, R.id.tvMerchantName));
		// An empty description is shown as the "none" string.
		assertEquals(str(R.string.none), text(info, R.id.tvMerchantDesc));
		assertEquals("5 Harbour Avenue", text(info, R.id.tvMerchantAddress));
		LinearLayout dots = (LinearLayout) info.findViewById(R.id.guideDotLL);
		// Images load asynchronously. Once both are in, there is one guide dot per image, matching
		// the pager's page count.
		Launcher.waitFor(() -> dots.getChildCount() == 2);
		assertEquals(2, ((ViewPager) info.findViewById(R.id.vpMerchantImages)).getAdapter().getCount());
		click(info, R.id.btnCall);
		// The call button starts an ACTION_CALL intent with a tel URI built from the merchant's
		// phone number.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:021-55550202", call.getDataString());

		// leaving the screen ends its image timer
		Launcher.shutdown();
		// Passes once every remaining Timer thread was already running before the screen opened,
		// meaning the screen's own timer has stopped.
		Launcher.waitFor(() -> timers.containsAll(timers()));
	}

	@Test
	public void aCutOffImageDownloadIsReported() {
		// Yields 1500 bytes of value 7 and then throws, imitating a connection dropped partway
		// through a download.
		InputStream cut = new InputStream() {
			private int sent;

			@Override
			public int read() throws IOException {
				if (sent++ < 1500)
					return 7;
				throw new IOException("connection reset");
			}
		};
		ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
		// CopyStream has to pass the IOException on rather than swallow it, so the caller learns
		// the copy is incomplete.
		assertThrows(IOException.class, () -> loader.CopyStream(cut, new ByteArrayOutputStream()));
	}

	@Test
	public void myCouponsListTakenCouponsAndOpenWithoutGetButton() throws Exception {
		MainActivity main = startAndLogin(PHONE, PASSWORD);
		click(main, R.id.my_rl);
		// With nothing taken yet, opening My coupons toasts no_coupons instead of showing a list.
		openExpecting(main, R.id.my_coupon_rl, R.string.no_coupons);

		ListView all = openAllCoupons(main);
		// Row 2 is taken so that My coupons then lists exactly that coupon, whose id is 3.
		clickExpecting(openCoupon(all, 2), R.id.btnGetCoupon, R.string.get_coupon_succeed);
		click(main, R.id.my_rl);
		ListView mine = waitForList(clickAndOpen(main, R.id.my_coupon_rl), R.id.lvCoupons);
		assertEquals(1, mine.getAdapter().getCount());
		Activity details = openCoupon(mine, 0);
		assertEquals("3", text(details, R.id.tvCouponId));
		// Details opened from My coupons hide the get button.
		assertEquals(View.GONE, details.findViewById(R.id.btnGetCoupon).getVisibility());
	}

	@Test
	public void grabNeedsLoginThenSucceedsOnceADayWhileStockLasts() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		// The grab image on Home asks for a login first.
		clickExpecting(main, R.id.imgQiang, R.string.please_first_login);
		login(main, PHONE, PASSWORD);
		Activity result = clickAndOpen(main, R.id.imgQiang);
		// The result screen's background resource tells the outcome: succeed, cannot_do or failed.
		assertEquals(R.drawable.qiang_succeed, shadowOf(result.findViewById(R.id.rl_bg).getBackground()).getCreatedFromResId());
		assertEquals("Grab: 30 off curtain installation", text(result, R.id.tvCouponName));
		Activity coupon = clickAndOpen(result, R.id.btnView);
		// The view button opens the grabbed coupon's details without a get button.
		assertEquals("6", text(coupon, R.id.tvCouponId));
		assertEquals(View.GONE, coupon.findViewById(R.id.btnGetCoupon).getVisibility());

		// A second grab by the same account on the same day is refused and offers nothing to view.
		result = clickAndOpen(main, R.id.imgQiang);
		assertEquals(R.drawable.qiang_cannot_do, shadowOf(result.findViewById(R.id.rl_bg).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, result.findViewById(R.id.btnView).getVisibility());

		logout(main);
		login(main, "13800000001", PASSWORD);
		// A second account still succeeds but a third gets the failed result, so the test expects
		// stock for exactly two grabs.
		result = clickAndOpen(main, R.id.imgQiang);
		assertEquals(R.drawable.qiang_succeed, shadowOf(result.findViewById(R.id.rl_bg).getBackground()).getCreatedFromResId());
		logout(main);
		login(main, "13800000002", PASSWORD);
		result = clickAndOpen(main, R.id.imgQiang);
		assertEquals(R.drawable.qiang_failed, shadowOf(result.findViewById(R.id.rl_bg).getBackground()).getCreatedFromResId());
	}

	/**
	 * The current moment shifted by offset calendar days, keeping the time of day.
	 */
	private static Date day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c.getTime();
	}

	@Test
	public void daysLeftCountsCalendarDays() {
		// A bare activity serves only as the adapter's context. The list is empty because only the
		// date helpers are called.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CouponsListAdapter adapter = new CouponsListAdapter(activity, new ArrayList<Map<String, Object>>());
		// Three midnights are crossed here, across a year boundary, giving 3.
		assertEquals(3, adapter.GetTotalDays(adapter.StrToDate("2026-12-30 00:00:00"), adapter.StrToDate("2027-01-02 00:00:00")));
		// The times of day make this two hours short of 732 full days, yet 732 is expected. The
		// count goes by calendar dates, and the leap year inside the span adds its extra day.
		assertEquals(732, adapter.GetTotalDays(adapter.StrToDate("2026-12-31 10:00:00"), adapter.StrToDate("2029-01-01 08:00:00")));
		// Only 4 days and 2 hours pass, but the date changes five times, so the result is 5 rather
		// than 4.
		assertEquals(5, adapter.GetTotalDays(adapter.StrToDate("2026-03-10 23:00:00"), adapter.StrToDate("2026-03-15 01:00:00")));
		// An end before the start gives a negative count.
		assertTrue(adapter.GetTotalDays(adapter.StrToDate("2027-01-01 00:00:00"), adapter.StrToDate("2026-12-31 00:00:00")) < 0);

		// A coupon whose end is today still has 1 day left.
		assertEquals("1 " + str(R.string.days_left), adapter.GetDaysLeftStr(day(-3), day(0)));
		// An end of yesterday shows ended; a start of tomorrow shows not started.
		assertEquals(str(R.string.ended), adapter.GetDaysLeftStr(day(-3), day(-1)));
		assertEquals(str(R.string.not_start), adapter.GetDaysLeftStr(day(1), day(5)));
		// Starting today and ending in five days counts both ends: 6.
		assertEquals("6 " + str(R.string.days_left), adapter.GetDaysLeftStr(day(0), day(5)));
	}
}
