/*
 * Exercises ordering a service from a Home tile through the details form and confirm screen, then
 * the My orders list, the pushed order-status notification, the update check and the house-keeping
 * tile. submitOrder is the shared happy path: it picks the second grid cell, fills address,
 * contact and name, confirms, and hands the confirm screen's result back to the details screen.
 * The form test walks the validation toasts in the order the app checks them. It then drives the
 * date picker and the time-slot dialog, shifting the default time zone to make today too late.
 * StandIn.setLatestVersion switches what the update check finds.
 */
package com.brirolor.mrlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.brirolor.mrlife.util.DBHelper;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Launcher;
import standin.StandIn;

/** Jobs 14 to 16, 18 and 19: ordering a service, my orders, order push, check update, house keeping. */
public class ServiceTest extends AppTestBase {

	private static Activity openCategory(MainActivity main, int tile) throws Exception {
		DBHelper db = DBHelper.getInstance(main);
		// Tiles need the service catalogue cached; waiting for category 3 makes sure it has
		// arrived before the tile is tapped.
		Launcher.waitFor(() -> db.getServices(3).size() > 0);
		return clickAndOpen(main, tile);
	}

	private static void tapCell(Activity details, int position) {
		GridView grid = (GridView) details.findViewById(R.id.gvServices);
		// The cell view is built from the adapter and clicked directly, so its own click handler
		// runs instead of a grid item click.
		grid.getAdapter().getView(position, null, grid).performClick();
	}

	@SuppressWarnings("unchecked")
	private static String cellName(Activity details, int position) {
		GridView grid = (GridView) details.findViewById(R.id.gvServices);
		// Adapter items are maps whose "name" entry is the cell label.
		return (String) ((Map<String, Object>) grid.getAdapter().getItem(position)).get("name");
	}

	private static Activity submitOrder(MainActivity main) throws Exception {
		Activity details = openCategory(main, R.id.home_furnishing_ll);
		// Cell 1 is a service with a unit, so the quantity row is shown and carried over to the
		// confirm screen.
		tapCell(details, 1);
		type(details, R.id.edAddress, "12 Garden Road");
		type(details, R.id.edContact, "13900000001");
		type(details, R.id.edName, "Li Ming");
		Activity confirm = clickAndOpen(details, R.id.btnOK);
		clickExpecting(confirm, R.id.btnOK, R.string.commit_succeed);
		// The confirm screen's result is delivered back to details, which must then finish.
		Launcher.returnResult(details, 1, confirm);
		assertTrue(details.isFinishing());
		return confirm;
	}

	@Test
	public void orderAServiceFromItsTileAndSeeItInMyOrders() throws Exception {
		MainActivity main = startAndLogin(PHONE, PASSWORD);
		Activity details = openCategory(main, R.id.home_furnishing_ll);
		assertEquals(str(R.string.house_keeping), text(details, R.id.tvTitle));
		GridView grid = (GridView) details.findViewById(R.id.gvServices);
		// Collapsed, the grid shows eight services plus a "more" cell. Tapping it shows twelve
		// cells ending in "packup", and tapping that collapses the grid again.
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals(str(R.string.more), cellName(details, 8));
		tapCell(details, 8);
		assertEquals(12, grid.getAdapter().getCount());
		assertEquals(str(R.string.packup), cellName(details, 11));
		tapCell(details, 11);
		assertEquals(9, grid.getAdapter().getCount());
		tapCell(details, 1);
		// A service with a unit shows the quantity row; one without hides it.
		assertEquals(View.VISIBLE, details.findViewById(R.id.ll_num).getVisibility());
		assertEquals("window", text(details, R.id.tvUnit));
		tapCell(details, 0);
		assertEquals(View.GONE, details.findViewById(R.id.ll_num).getVisibility());
		// Closed so that submitOrder opens a fresh details screen.
		details.finish();

		Activity confirm = submitOrder(main);
		assertEquals("Curtain installation", text(confirm, R.id.tvServiceName));
		assertEquals("1", text(confirm, R.id.tvNum));
		assertEquals("window", text(confirm, R.id.tvUnit));

		click(main, R.id.my_rl);
		ListView orders = waitForList(clickAndOpen(main, R.id.my_order_rl), R.id.lv_my_order);
		assertEquals(1, orders.getAdapter().getCount());
		View row = orders.getAdapter().getView(0, null, orders);
		assertEquals("Curtain installation", text(row, R.id.tvServiceName));
		String status = text(row, R.id.tvOrderStatus);
		// The server may already have confirmed the order when the list loads, so either status is
		// accepted.
		assertTrue(status.equals(str(R.string.status_submitted)) || status.equals(str(R.string.status_confirmed)));
	}

	@Test
	public void serviceFormChecksLoginInputDateAndTime() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		Activity details = openCategory(main, R.id.home_appliances_ll);
		assertEquals(str(R.string.home_appliances), text(details, R.id.tvTitle));
		// This category has only three services, so no "more" cell appears.
		assertEquals(3, ((GridView) details.findViewById(R.id.gvServices)).getAdapter().getCount());
		// Tapping OK while logged out opens the login screen before any field is checked.
		assertTrue(clickAndOpen(details, R.id.btnOK) instanceof LoginActivity);
		login(main, PHONE, PASSWORD);
		// Checks run in a fixed order: service, address, contact, name. Each field is blanked in
		// turn so that its own toast is the first to appear.
		clickExpecting(details, R.id.btnOK, R.string.select_service);
		tapCell(details, 0);
		type(details, R.id.edAddress, "");
		clickExpecting(details, R.id.btnOK, R.string.input_address);
		type(details, R.id.edAddress, "12 Garden Road");
		type(details, R.id.edContact, "");
		clickExpecting(details, R.id.btnOK, R.string.input_contact);
		type(details, R.id.edContact, "13900000001");
		type(details, R.id.edName, "");
		clickExpecting(details, R.id.btnOK, R.string.input_name);

		// Kept to show that a refused date leaves the field unchanged.
		String today = text(details, R.id.edDate);
		click(details, R.id.edDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday is refused.
		picker.updateDate(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
		ShadowToast.reset();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(R.string.select_valid_date);
		assertEquals(today, text(details, R.id.edDate));

		// today is refused from 16:00, when none of its slots is left: in a zone where it is 20:00 now
		TimeZone zone = TimeZone.getDefault();
		try {
			int utcHour = LocalTime.now(ZoneOffset.UTC).getHour();
			// The offset puts local time at 20 o'clock. With UTC hour 3 it is (20 - 3 + 36) % 24 -
			// 12 = -7, giving GMT-07:00. The +36 keeps the operand positive, and the result stays
			// within -12 to +11.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (20 - utcHour + 36) % 24 - 12)));
			// Today is read in the shifted zone, so it is the date on which it is now 20:00.
			Calendar now = Calendar.getInstance();
			picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
			ShadowToast.reset();
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitForMessage(R.string.select_valid_date);
		} finally {
			// Restored even on failure so that later tests keep the original zone.
			TimeZone.setDefault(zone);
		}

		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		// Calendar months are zero-based, so month 4 shows as 5 in the field.
		picker.updateDate(year, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.run(100);
		assertEquals(year + "-5-20", text(details, R.id.edDate));
		// A newly accepted date resets the time to the first slot.
		assertEquals("09:00-09:30", text(details, R.id.edTime));
		click(details, R.id.edTime);
		AlertDialog slots = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(12, slots.getListView().getAdapter().getCount());
		// Choosing item 6 and confirming picks the 14:00 slot, as the app lists the slots.
		shadowOf(slots).clickOnItem(6);
		slots.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.run(100);
		assertEquals("14:00-14:30", text(details, R.id.edTime));
	}

	@Test
	public void myOrdersSayWhenThereAreNone() throws Exception {
		MainActivity main = startAndLogin(PHONE, PASSWORD);
		click(main, R.id.my_rl);
		// An account without orders gets the no_order toast instead of a list.
		openExpecting(main, R.id.my_order_rl, R.string.no_order);
	}

	@Test
	public void orderStatusChangeIsPushedAndNotified() throws Exception {
		MainActivity main = startAndLogin(PHONE, PASSWORD);
		Launcher.run(1000);
		submitOrder(main);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// After the order, the server pushes a status change, which the app shows as a
		// notification whose content intent opens MyOrderActivity.
		Launcher.waitFor(() -> shadowOf(manager).size() > 0);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MyOrderActivity.class.getName(), opens.getComponent().getClassName());
		Intent changed = null;
		// The last ACTION_ORDER_STATUS_CHANGED broadcast is kept; its cmd and content extras carry
		// the pushed message.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (MyOrderActivity.ACTION_ORDER_STATUS_CHANGED.equals(intent.getAction())) {
				changed = intent;
			}
		}
		assertEquals(202, changed.getShortExtra("cmd", (short) 0));
		assertTrue(changed.getStringExtra("content").contains("\"Status\":1"));
	}

	@Test
	public void checkUpdateSaysNoneNewOrFailed() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		click(main, R.id.my_rl);
		Activity check = clickAndOpen(main, R.id.check_update_rl);
		// With no newer version, the description says so and the update button stays hidden.
		Launcher.waitFor(() -> text(check, R.id.tvDescription).equals(str(R.string.no_update)));
		assertEquals("1.0", text(check, R.id.tvVersion));
		assertEquals(View.GONE, check.findViewById(R.id.btnUpdate).getVisibility());

		// A newer version makes the update button visible, and tapping it views the download link.
		StandIn.setLatestVersion("1.1", "Faster coupons", "http://www.shop-server.example/mrlife-1.1.apk");
		Activity newer = clickAndOpen(main, R.id.check_update_rl);
		Launcher.waitFor(() -> newer.findViewById(R.id.btnUpdate).getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.update_version) + " 1.1", text(newer, R.id.tvVersion));
		assertTrue(text(newer, R.id.tvDescription).contains("Faster coupons"));
		click(newer, R.id.btnUpdate);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.shop-server.example/mrlife-1.1.apk", download.getDataString());

		// With no version data, the check reports failure by toast.
		StandIn.setLatestVersion(null, null, null);
		openExpecting(main, R.id.check_update_rl, R.string.check_update_failed);
	}

	@Test
	public void houseKeepingTileOpensTheShopPage() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		click(main, R.id.house_keeping_ll);
		// The house-keeping tile starts an ACTION_VIEW intent for the shop page.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://m.shop-server.example/", view.getDataString());
	}
}
