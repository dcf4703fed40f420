package com.brirolor.mrlife;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Launcher;
import standin.StandIn;

/** Each test starts the stand-in server from its seed, and ends the app as its task closes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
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

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks and waits until the app shows the given message. */
	protected static void clickExpecting(Activity activity, int id, int messageId) throws Exception {
		ShadowToast.reset();
		click(activity, id);
		Launcher.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(str(messageId), ShadowToast.getTextOfLatestToast());
	}

	/** Opens Login from the Home tab's login button and logs in. */
	protected static MainActivity startAndLogin(String phone, String password) throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		click(main, R.id.btnLogin);
		Activity login = Launcher.open();
		type(login, R.id.edInputPhoneNumber, phone);
		type(login, R.id.edInputPassword, password);
		click(login, R.id.btnLogin);
		Launcher.waitFor(() -> login.isFinishing());
		return main;
	}
}
