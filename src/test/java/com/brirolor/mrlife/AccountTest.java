/*
 * Robolectric tests that drive the account screens through their views. The helpers click, type
 * and clickExpecting come from AppTestBase, clickExpecting being given the message a tap must
 * produce, and Launcher starts and returns activities. StandIn reports the verification code
 * issued for a phone number and counts push logins. The tests read the shared "config" preferences
 * and the static Util.logined to check what each flow stored.
 */
package com.brirolor.mrlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.brirolor.mrlife.util.Util;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Launcher;
import standin.StandIn;

/** Jobs 4 to 8 and 17: login, register, find password, account, contact info, logout. */
public class AccountTest extends AppTestBase {

	/**
	 * The "config" file where the app keeps Account, Password, RememberMe, AutoLogin, FirstLogin
	 * and ContactName.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * Launches the main screen, taps its login button and returns the login activity it opens.
	 */
	private static Activity openLogin() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		click(main, R.id.btnLogin);
		return Launcher.open();
	}

	@Test
	public void loginChecksInputAndServerAnswers() throws Exception {
		Activity login = openLogin();
		// Each step fills one more field, so the next message in the validation order is expected.
		// Passwords of 5 and 17 characters both fail the length check, while a 6-character one
		// reaches the server, which rejects it as the wrong password.
		type(login, R.id.edInputPhoneNumber, "");
		type(login, R.id.edInputPassword, "");
		clickExpecting(login, R.id.btnLogin, R.string.input_phone_number);
		type(login, R.id.edInputPhoneNumber, PHONE);
		clickExpecting(login, R.id.btnLogin, R.string.input_password);
		type(login, R.id.edInputPassword, "12345");
		clickExpecting(login, R.id.btnLogin, R.string.password_length_error);
		type(login, R.id.edInputPassword, "12345678901234567");
		clickExpecting(login, R.id.btnLogin, R.string.password_length_error);
		type(login, R.id.edInputPassword, "654321");
		clickExpecting(login, R.id.btnLogin, R.string.account_pwd_invalid);
		assertFalse(Util.logined);

		// After tapping remember-me and auto-login once each, a second tap on auto-login must
		// bring up the select_remember_me prompt.
		click(login, R.id.llRememberMe);
		click(login, R.id.llAutoLogin);
		clickExpecting(login, R.id.llAutoLogin, R.string.select_remember_me);
	}

	@Test
	public void firstLoginOpensContactInfoAndShowsLogout() throws Exception {
		// A first login (FirstLogin not yet false) goes on to ContactInfoActivity.
		MainActivity main = startAndLogin(PHONE, PASSWORD);
		assertTrue(Util.logined);
		assertTrue(Launcher.open() instanceof ContactInfoActivity);
		// Polls, because the main screen switches its login button after the login finishes.
		Launcher.waitFor(() -> main.findViewById(R.id.btnLogin).getVisibility() == View.GONE);
		click(main, R.id.my_rl);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogout).getVisibility());
		// A successful login saves the credentials and both flags.
		assertEquals(PHONE, prefs().getString("Account", ""));
		assertEquals(PASSWORD, prefs().getString("Password", ""));
		assertTrue(prefs().getBoolean("RememberMe", false));
		assertTrue(prefs().getBoolean("AutoLogin", false));
	}

	@Test
	public void laterLoginFetchesAccountInfo() throws Exception {
		// Marking the first login as done sends the login down the path that fetches account info
		// instead of opening the contact screen.
		prefs().edit().putBoolean("FirstLogin", false).commit();
		Activity login = login((MainActivity) Launcher.launch(), PHONE, PASSWORD);
		// The login screen ends with RESULT_OK and passes the ContactName it saved to preferences
		// as an extra.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertFalse(prefs().getString("ContactName", "").equals(""));
		assertEquals(prefs().getString("ContactName", ""), shadowOf(login).getResultIntent().getStringExtra("ContactName"));
	}

	@Test
	public void savedAutoLoginLogsInAtStart() throws Exception {
		// Preferences are seeded before launch, so start-up finds auto-login on and logs in with
		// no taps.
		prefs().edit().putBoolean("AutoLogin", true).putString("Account", PHONE).putString("Password", PASSWORD).commit();
		MainActivity main = (MainActivity) Launcher.launch();
		Launcher.waitFor(() -> Util.logined);
		Launcher.waitFor(() -> main.findViewById(R.id.btnLogin).getVisibility() == View.GONE);
		assertEquals(PHONE, Util.userAccount);
	}

	@Test
	public void registerWithIssuedCodeThenLogin() throws Exception {
		Activity login = openLogin();
		click(login, R.id.btnRegister);
		Activity register = Launcher.open();
		// A number other than PHONE, which is already registered and gets have_registered below.
		String phone = "+86 139 0000 0001";
		type(register, R.id.edInputPhoneNumber, PHONE);
		clickExpecting(register, R.id.btnGetCode, R.string.have_registered);
		type(register, R.id.edInputPhoneNumber, phone);
		clickExpecting(register, R.id.btnGetCode, R.string.wait_for_code);
		// After 1.5 s the code button is still disabled and shows a countdown below 60.
		Launcher.run(1500);
		Button getCode = (Button) register.findViewById(R.id.btnGetCode);
		assertFalse(getCode.isEnabled());
		assertTrue(Integer.parseInt(getCode.getText().toString()) < 60);

		// Picks a code that cannot be the issued one: if the issued code is "000000" it types
		// "111111", otherwise "000000".
		type(register, R.id.edInputCode, "000000".equals(StandIn.codeFor(phone)) ? "111111" : "000000");
		type(register, R.id.edInputPassword, "abcdef");
		type(register, R.id.edInputPasswordAgain, "abcdef");
		clickExpecting(register, R.id.btnRegister, R.string.invalid_code);
		type(register, R.id.edInputCode, StandIn.codeFor(phone));
		clickExpecting(register, R.id.btnRegister, R.string.register_succeed);
		// A successful registration finishes the screen; submitting again with the same number
		// gets phone_exist.
		assertTrue(register.isFinishing());
		clickExpecting(register, R.id.btnRegister, R.string.phone_exist);

		// The login screen opened at the start is still used for the new account.
		submitLogin(login, phone, "abcdef");
		assertTrue(Util.logined);
	}

	@Test
	public void registerChecksInput() throws Exception {
		Activity login = openLogin();
		click(login, R.id.btnRegister);
		Activity register = Launcher.open();
		// Register checks run in order: phone number, code, password, repeated password, then
		// length and match.
		clickExpecting(register, R.id.btnGetCode, R.string.input_phone_number);
		clickExpecting(register, R.id.btnRegister, R.string.input_phone_number);
		type(register, R.id.edInputPhoneNumber, "13900000002");
		clickExpecting(register, R.id.btnRegister, R.string.input_code);
		type(register, R.id.edInputCode, "123456");
		clickExpecting(register, R.id.btnRegister, R.string.input_password);
		type(register, R.id.edInputPassword, "abc");
		clickExpecting(register, R.id.btnRegister, R.string.input_password_again);
		type(register, R.id.edInputPasswordAgain, "abc");
		clickExpecting(register, R.id.btnRegister, R.string.password_length_error);
		type(register, R.id.edInputPassword, "abcdef");
		type(register, R.id.edInputPasswordAgain, "abcdeg");
		clickExpecting(register, R.id.btnRegister, R.string.password_not_consistent);
	}

	/**
	 * Opens find-password from the login screen and asks a code for PHONE.
	 */
	private static Activity askForResetCode(Activity login) throws Exception {
		Activity find = clickAndOpen(login, R.id.tvForgetPwd);
		type(find, R.id.edInputPhoneNumber, PHONE);
		clickExpecting(find, R.id.btnGetCode, R.string.wait_for_code);
		return find;
	}

	@Test
	public void findPasswordResetsWithIssuedCode() throws Exception {
		Activity login = openLogin();
		Activity find = askForResetCode(login);
		String code = StandIn.codeFor(PHONE);
		// Uses the same trick as registration to enter a code that is surely wrong.
		type(find, R.id.edInputCode, code.equals("000000") ? "111111" : "000000");
		type(find, R.id.edInputPassword, "newpass1");
		clickExpecting(find, R.id.btnOk, R.string.invalid_code);
		type(find, R.id.edInputCode, code);
		clickExpecting(find, R.id.btnOk, R.string.reset_pwd_succeed);

		type(login, R.id.edInputPhoneNumber, PHONE);
		type(login, R.id.edInputPassword, PASSWORD);
		// After the reset, the old password is refused and the new one works.
		clickExpecting(login, R.id.btnLogin, R.string.account_pwd_invalid);
		submitLogin(login, PHONE, "newpass1");
		assertTrue(Util.logined);
	}

	@Test
	public void callsSignedWithAStalePasswordAreRefused() throws Exception {
		MainActivity main = startAndLogin(PHONE, PASSWORD);
		// Waits for the first push login, so the counts below start from 1.
		Launcher.waitFor(() -> StandIn.pushLogins() == 1);
		Activity find = askForResetCode(clickAndOpen(main, R.id.btnLogin));
		type(find, R.id.edInputCode, StandIn.codeFor(PHONE));
		type(find, R.id.edInputPassword, "newpass1");
		clickExpecting(find, R.id.btnOk, R.string.reset_pwd_succeed);

		click(main, R.id.my_rl);
		// The session still holds the old password, so an authenticated coupon request signed with
		// it fails.
		openExpecting(main, R.id.my_coupon_rl, R.string.get_coupons_failed);

		// the push connection is cut and the push server refuses the stale login: the app tries
		// again after a pause, each time
		StandIn.dropPushConnections();
		Launcher.run(1000);
		// One second after the cut there is still no new attempt, so the retry waits longer than
		// that.
		assertEquals(1, StandIn.pushLogins());
		// Advances the main looper a second per poll until two more push logins have been tried.
		Launcher.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return StandIn.pushLogins() == 3;
		});
	}

	@Test
	public void modifyPasswordChecksInputAndLaterCallsUseTheNewOne() throws Exception {
		MainActivity main = startAndLogin(PHONE, PASSWORD);
		click(main, R.id.my_rl);
		click(main, R.id.my_account_rl);
		Activity account = Launcher.open();
		assertEquals(PHONE, text(account, R.id.tvAccountName));
		click(account, R.id.modify_pwd_rl);
		Activity modify = Launcher.open();
		// Checks run in this order: original entered, new entered, new repeated, original correct,
		// then the two new entries equal. A wrong original is therefore reported before the
		// mismatched new ones.
		clickExpecting(modify, R.id.btnOK, R.string.input_original_pwd);
		type(modify, R.id.edOriginalPwd, "wrong1");
		clickExpecting(modify, R.id.btnOK, R.string.input_new_pwd);
		type(modify, R.id.edNewPwd, "changed1");
		clickExpecting(modify, R.id.btnOK, R.string.input_new_pwd_again);
		type(modify, R.id.edNewPwdAgain, "changed2");
		clickExpecting(modify, R.id.btnOK, R.string.invalid_original_pwd);
		type(modify, R.id.edOriginalPwd, PASSWORD);
		clickExpecting(modify, R.id.btnOK, R.string.new_pwd_different);
		type(modify, R.id.edNewPwdAgain, "changed1");
		clickExpecting(modify, R.id.btnOK, R.string.update_pwd_succeed);
		// The saved password changes with the account's.
		assertEquals("changed1", prefs().getString("Password", ""));

		// the next authenticated call goes through with the new password
		click(main, R.id.my_contact_rl);
		Activity contact = Launcher.open();
		Launcher.waitFor(() -> !text(contact, R.id.tvContactName).equals(""));
	}

	@Test
	public void contactInfoEditedAndSubmitted() throws Exception {
		MainActivity main = startAndLogin(PHONE, PASSWORD);
		Activity contact = Launcher.open();
		Launcher.waitFor(() -> !text(contact, R.id.tvContactName).equals(""));
		// Each row opens an editor filled with the current value; an empty value is refused, and
		// OK finishes the editor. returnResult hands its result back with request codes 1, 2 and 3
		// for name, address and phone.
		String[] values = { "Li Lei", "8 Park Road", "+86 137 0000 0009" };
		int[] rows = { R.id.contact_name_rl, R.id.address_rl, R.id.contact_phone_rl };
		int[] fields = { R.id.tvContactName, R.id.tvAddress, R.id.tvContactPhone };
		for (int i = 0; i < 3; i++) {
			click(contact, rows[i]);
			Activity update = Launcher.open();
			assertEquals(text(contact, fields[i]), text(update, R.id.edUpdateContent));
			type(update, R.id.edUpdateContent, "");
			clickExpecting(update, R.id.btnOK, R.string.info_null);
			type(update, R.id.edUpdateContent, values[i]);
			click(update, R.id.btnOK);
			assertTrue(update.isFinishing());
			Launcher.returnResult(contact, i + 1, update);
			assertEquals(values[i], text(contact, fields[i]));
		}
		clickExpecting(contact, R.id.btnOK, R.string.update_info_succeed);

		// Clearing local preferences means the reopened screen can only show these values if the
		// server stored them.
		prefs().edit().clear().commit();
		click(main, R.id.my_rl);
		click(main, R.id.my_contact_rl);
		Activity again = Launcher.open();
		Launcher.waitFor(() -> text(again, R.id.tvContactName).equals(values[0]));
		assertEquals(values[1], text(again, R.id.tvAddress));
		assertEquals(values[2], text(again, R.id.tvContactPhone));
	}

	@Test
	public void logoutAfterConfirm() throws Exception {
		MainActivity main = startAndLogin(PHONE, PASSWORD);
		click(main, R.id.my_rl);
		click(main, R.id.btnLogout);
		// Logout asks for confirmation first; the positive button confirms it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(str(R.string.logout_confirm), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.waitFor(() -> !Util.logined);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btnLogout).getVisibility());
		assertEquals(str(R.string.click_to_login), text(main, R.id.tvNickName));
		// Logging out must also broadcast the Action_Logout intent.
		boolean sent = false;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent |= "Action_Logout".equals(intent.getAction());
		}
		assertTrue(sent);
	}
}
