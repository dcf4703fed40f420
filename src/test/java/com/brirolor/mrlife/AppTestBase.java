/*
 * Shared base for the Robolectric UI tests: every test runs StandIn.start before it and
 * Launcher.shutdown after it. The static helpers drive screens by view id, typing and clicking,
 * and then block in Launcher.waitFor until a condition on the UI holds, so each helper returns
 * only once the app has reacted. Toast checks compare against string resources looked up from the
 * running application. Helpers that open screens clear Robolectric's record of started activities
 * first, so they see only the start caused by their own click. The login and logout helpers chain
 * these steps and take MainActivity as their starting point.
 */
package com.brirolor.mrlife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolor.mrlife.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import host.Launcher;
import standin.StandIn;

/** Each test starts the stand-in server from its seed, and ends the app as its task closes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Default account used by most tests; other tests switch to neighbouring numbers to act as a
	 * second or third user.
	 */
	protected static final String PHONE = "13800000000";
	protected static final String PASSWORD = "123456";

	@Before
	public void startServer() {
		StandIn.start();
	}

	@After
	public void endApp() throws Exception {
		Launcher.shutdown();
	}

	protected static String str(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/**
	 * Views are looked up by id in the activity; the cast fails if the id does not name an
	 * EditText.
	 */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Unlike clickExpecting, this keeps waiting until the latest toast equals the message, so
	 * earlier or intermediate toasts do not fail the test.
	 */
	protected static void waitForMessage(int messageId) throws Exception {
		Launcher.waitFor(() -> str(messageId).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Clicks and waits until the app shows the given message. */
	protected static void clickExpecting(Activity activity, int id, int messageId) throws Exception {
		// Resetting first stops an older toast from ending the wait. The wait ends at the first
		// new toast, and the assertion then fails if that first toast carries a different message.
		ShadowToast.reset();
		click(activity, id);
		Launcher.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(str(messageId), ShadowToast.getTextOfLatestToast());
	}

	/** Clicks and opens the activity that the click starts. */
	protected static Activity clickAndOpen(Activity activity, int id) throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Clearing the record lets the wait below see only an activity started by this click.
		app.clearNextStartedActivities();
		click(activity, id);
		Launcher.waitFor(() -> app.peekNextStartedActivity() != null);
		return Launcher.open();
	}

	/** Opens the screen a click starts and waits until it shows the given message. */
	protected static void openExpecting(Activity activity, int id, int messageId) throws Exception {
		ShadowToast.reset();
		clickAndOpen(activity, id);
		waitForMessage(messageId);
	}

	/** Waits for a list to get its adapter. */
	protected static ListView waitForList(Activity activity, int id) throws Exception {
		ListView list = (ListView) activity.findViewById(id);
		// A list gets its adapter only after its data arrives, so a null adapter means the screen
		// has not loaded yet.
		Launcher.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	protected static String text(Activity activity, int id) {
		// Searching from the decor view covers the whole window, not just the content layout.
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Starts the app, then logs in. */
	protected static MainActivity startAndLogin(String phone, String password) throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		login(main, phone, password);
		return main;
	}

	/** Opens Login from the title bar's login button and logs in. */
	protected static Activity login(MainActivity main, String phone, String password) throws Exception {
		Activity login = clickAndOpen(main, R.id.btnLogin);
		submitLogin(login, phone, password);
		return login;
	}

	protected static void submitLogin(Activity login, String phone, String password) throws Exception {
		type(login, R.id.edInputPhoneNumber, phone);
		type(login, R.id.edInputPassword, password);
		click(login, R.id.btnLogin);
		// The login screen starting to finish marks the login as done; later steps depend on the
		// logged-in state.
		Launcher.waitFor(() -> login.isFinishing());
	}

	/** Logs out from the My tab, confirming the dialog. */
	protected static void logout(MainActivity main) throws Exception {
		click(main, R.id.my_rl);
		click(main, R.id.btnLogout);
		// Confirms through the positive button of the most recently shown alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Util.logined turning false marks the logout as complete.
		Launcher.waitFor(() -> !Util.logined);
	}
}
