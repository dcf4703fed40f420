/*
 * Runs a password-reset screen in two network steps: first it requests a verification code for a
 * phone number, then it submits the phone, code and new password. Click handlers check the input,
 * show a modal progress dialog through showDialog and start a worker thread. Each thread sends an
 * HTTP GET, reads the JSON "Code" field and reports back only by posting a message id to the
 * handler. The handler dismisses the dialogs, shows toasts and drives the UI. After a code request
 * succeeds, a Timer ticks once a second through a countdown on the get-code button before enabling
 * it again. A successful reset may save the new password in the "config" preferences and then
 * closes the screen.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FindPasswordActivity extends Activity implements View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog. onCreateDialog maps each id to a builder that also stores
	 * the dialog in loadingDialog or sendingCodeDialog, so the handler can dismiss it later.
	 */
	private static final int LOADING_DIALOG = 1;
	private static final int SENDING_CODE_DIALOG = 2;

	/**
	 * Message ids posted by the worker threads and the countdown task. The handler switches on
	 * them so every UI change runs on the main thread.
	 */
	public static final int MSG_RESET_SUCCEED = 0;
	public static final int MSG_CODE_INVALID = 1;
	public static final int MSG_WAIT_FOR_CODE = 3;
	public static final int MSG_GET_CODE_DISABLE = 4;
	public static final int MSG_GET_CODE_ENABLE = 5;
	public static final int MSG_UPDATE_GET_CODE_BTN = 6;
	public static final int MSG_GET_CODE_FAILED = 7;
	public static final int MSG_RESET_FAILED = 8;

	private RelativeLayout btnBack;
	private Button btnGetCode;
	private Button btnOK;

	private ProgressDialog loadingDialog;
	private ProgressDialog sendingCodeDialog;

	private EditText etPhone;
	private EditText etCode;
	private EditText etPwd;

	private String strPhoneNum;
	private String strCode;
	private String strPwd;

	/**
	 * Seconds left in the get-code countdown. The timer task decrements it, the handler shows it
	 * on the button, and it is reset to 60 when the button is enabled again.
	 */
	private int timeCount = 60;
	/**
	 * Non-null only while a countdown runs. It is created on MSG_GET_CODE_DISABLE and cancelled on
	 * MSG_GET_CODE_ENABLE or in onDestroy.
	 */
	private Timer timer;

	private SharedPreferences sp; // 配置
	private SharedPreferences.Editor editor;

	/**
	 * This handler is created on the main thread, so every sendMsg from a worker or Timer thread
	 * is handled here, where views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_RESET_SUCCEED: // 密码修改成功
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(FindPasswordActivity.this,
						R.string.reset_pwd_succeed, Toast.LENGTH_LONG).show();
				FindPasswordActivity.this.finish();
				break;
			case MSG_CODE_INVALID: // code是无效的
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(FindPasswordActivity.this,
						R.string.invalid_code, Toast.LENGTH_LONG).show();
				break;
			case MSG_WAIT_FOR_CODE:
				if (sendingCodeDialog != null) {
					sendingCodeDialog.dismiss();
				}
				Toast.makeText(FindPasswordActivity.this,
						R.string.wait_for_code, Toast.LENGTH_LONG).show();
				// A successful code request leads into the countdown through a second message
				// instead of starting the timer directly.
				sendMsg(MSG_GET_CODE_DISABLE);
				break;
			case MSG_GET_CODE_DISABLE:
				btnGetCode.setEnabled(false);
				timer = new Timer();
				// A delay of 0 makes the first tick immediate. Each tick before timeCount reaches
				// 0 posts a label update and decrements, so starting from 60 the enable message
				// comes on the 61st tick, about 60 seconds later.
				timer.schedule(new GetCodeEnableTimerTask(), 0, 1000);
				break;
			case MSG_GET_CODE_ENABLE:
				btnGetCode.setText(R.string.get_code);
				btnGetCode.setEnabled(true);
				// The timer is cancelled before it is nulled so that no further ticks post
				// updates. Resetting timeCount to 60 prepares the next countdown.
				timer.cancel();
				timer = null;
				timeCount = 60;
				break;
			case MSG_UPDATE_GET_CODE_BTN:
				// Joining with "" turns the int into text, so setText takes the CharSequence form
				// instead of treating the number as a resource id.
				btnGetCode.setText(timeCount + "");
				break;
			case MSG_GET_CODE_FAILED:
				if (sendingCodeDialog != null) {
					sendingCodeDialog.dismiss();
				}
				Toast.makeText(FindPasswordActivity.this,
						R.string.get_code_failed, Toast.LENGTH_LONG).show();
				break;
			case MSG_RESET_FAILED:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(FindPasswordActivity.this,
						R.string.reset_pwd_failed, Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	private void sendMsg(int flag, Object obj) {
		Message msg = new Message();
		msg.what = flag;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_password);
		// The editor is made once here and reused by the reset thread to write "Password" next to
		// the "RememberMe" flag it reads.
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		editor = sp.edit();

		btnBack = (RelativeLayout) findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);

		btnGetCode = (Button) findViewById(R.id.btnGetCode);
		btnGetCode.setOnClickListener(this);

		etPhone = (EditText) findViewById(R.id.edInputPhoneNumber);
		etCode = (EditText) findViewById(R.id.edInputCode);
		etPwd = (EditText) findViewById(R.id.edInputPassword);

		btnOK = (Button) findViewById(R.id.btnOk);
		btnOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_rl:
			this.finish();
			break;
		case R.id.btnGetCode:
			// An empty phone number is rejected before any dialog or thread starts, so nothing
			// needs dismissing.
			strPhoneNum = etPhone.getText().toString();
			if (strPhoneNum.equals("")) {
				showMessage(R.string.input_phone_number);
			} else {
				// The dialog is shown before the thread starts, so the result message finds
				// sendingCodeDialog ready to dismiss.
				showDialog(SENDING_CODE_DIALOG);
				new GetCodeThread(strPhoneNum).start();
			}
			break;
		case R.id.btnOk:
			onClickOkButton();
			break;
		default:
			break;
		}
	}

	/**
	 * showDialog calls this once per id and reuses the dialog it caches, so each builder runs only
	 * the first time its id is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOADING_DIALOG: // 正在提交，请稍候
			dialog = buildCommittingDialog(this);
			break;
		case SENDING_CODE_DIALOG: // 正在获取验证码，请稍后
			dialog = buildSendingCodeDialog(this);
			break;
		default:
			break;
		}
		return dialog;
	}

	private Dialog buildCommittingDialog(FindPasswordActivity activity) {
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(getString(R.string.committing));
		// Neither touch nor back can close the dialog; it stays until the handler dismisses it on
		// a result message.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	private Dialog buildSendingCodeDialog(FindPasswordActivity activity) {
		sendingCodeDialog = new ProgressDialog(activity);
		sendingCodeDialog.setMessage(getString(R.string.sending_code));
		sendingCodeDialog.setCanceledOnTouchOutside(false);
		sendingCodeDialog.setCancelable(false);
		return sendingCodeDialog;
	}

	/**
	 * The reset starts only after verifyInput has filled strPhoneNum, strCode and strPwd, and the
	 * thread takes those values at construction.
	 */
	public void onClickOkButton() {
		if (verifyInput()) {
			showDialog(LOADING_DIALOG);
			new ResetPasswordThread(strPhoneNum, strCode, strPwd,
					Util.getPlatform()).start();
		}
	}

	/**
	 * Fields are checked in order and the first failure shows its own toast. For example, a
	 * 5-character password fails the length check, while lengths 6 through 16 pass.
	 */
	private boolean verifyInput() {
		strPhoneNum = etPhone.getText().toString();
		if (strPhoneNum.equals("")) {
			showMessage(R.string.input_phone_number);
			return false;
		}
		strCode = etCode.getText().toString();
		if (strCode.equals("")) {
			showMessage(R.string.input_code);
			return false;
		}
		strPwd = etPwd.getText().toString();
		if (strPwd.equals("")) {
			showMessage(R.string.input_password);
			return false;
		}
		int len = strPwd.length();
		if (len < 6 || len > 16) {
			showMessage(R.string.password_length_error);
			return false;
		}

		return true;
	}

	public void showMessage(int resID) {
		Toast.makeText(FindPasswordActivity.this, resID, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops further ticks from posting to the handler once the activity is
		// gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 获取验证码线程
	 */
	private class GetCodeThread extends Thread {

		private String mPhone;

		public GetCodeThread(String phone) {
			mPhone = phone;
		}

		@Override
		public void run() {
			super.run();
			// The phone number is URL-encoded so characters such as + or spaces survive in the
			// query string.
			String urlStr = "http://www.vendor.example/vercode.ashx?ver=1"
					+ "&opt=findpsw&id=" + URLEncoder.encode(mPhone);
			URL url = null;
			InputStream is = null;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(1000 * 60);
				is = conn.getInputStream();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = 0;
				// The whole body is gathered in memory before it is decoded as UTF-8, so a
				// multi-byte character split across reads stays intact.
				while ((len = is.read(buf)) > 0) {
					bout.write(buf, 0, len);
				}
				bout.flush();
				String response = bout.toString("UTF-8");
				bout.close();
				// A body that is not JSON or has no integer "Code" throws here and is reported as
				// a failure, the same as a code other than 200.
				try {
					JSONObject jsonO = new JSONObject(response);
					int resultCode = jsonO.getInt("Code");
					if (resultCode == 200) {
						sendMsg(MSG_WAIT_FOR_CODE);
					} else {
						sendMsg(MSG_GET_CODE_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMsg(MSG_GET_CODE_FAILED);
				}
			} catch (Exception e) {
				// Network and I/O errors take the same failure message, so the progress dialog is
				// dismissed on every path.
				e.printStackTrace();
				sendMsg(MSG_GET_CODE_FAILED);
			} finally {
				// is stays null when the connection fails before a stream opens, hence the check.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 重置密码线程
	 */
	private class ResetPasswordThread extends Thread {

		private String mPhone;
		private String mCode;
		private String mPwd;
		private String mPlatform;

		public ResetPasswordThread(String phone, String code, String pwd,
				String platform) {
			mPhone = phone;
			mCode = code;
			mPwd = pwd;
			mPlatform = platform;
		}

		@Override
		public void run() {
			super.run();
			// The user-entered values are encoded; mPlatform is inserted as it is.
			String urlStr = "http://www.vendor.example/auth.ashx?ver=1"
					+ "&plat=" + mPlatform
					+ "&opt=findpsw&id=" + URLEncoder.encode(mPhone) + "&vercode=" + URLEncoder.encode(mCode)
					+ "&psw=" + URLEncoder.encode(mPwd);
			URL url = null;
			InputStream is = null;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}

			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(1000 * 60);
				is = conn.getInputStream();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = 0;
				while ((len = is.read(buf)) > 0) {
					bout.write(buf, 0, len);
				}
				bout.flush();
				String response = bout.toString("UTF-8");
				bout.close();
				try {
					JSONObject jsonO = new JSONObject(response);
					int resultCode = jsonO.getInt("Code");
					// 200 means success and 10001 means a wrong code; any other value is a generic
					// failure with its own toast.
					if (resultCode == 200) {
						// The password is saved only when "RememberMe" is true or was never set,
						// since the default is true. commit writes synchronously, which is
						// acceptable on this worker thread.
						if (sp.getBoolean("RememberMe", true)) { // 保存修改后的密码
							editor.putString("Password", mPwd);
							editor.commit();
						}
						sendMsg(MSG_RESET_SUCCEED);
					} else if (resultCode == 10001) { // 无效验证码
						sendMsg(MSG_CODE_INVALID);
					} else {
						sendMsg(MSG_RESET_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMsg(MSG_RESET_FAILED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMsg(MSG_RESET_FAILED);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs on the Timer's own thread, so it posts messages instead of touching the button itself.
	 */
	private class GetCodeEnableTimerTask extends TimerTask {
		@Override
		public void run() {
			// 倒计时结束后重新启用获取验证码按钮
			if (timeCount == 0) {
				sendMsg(MSG_GET_CODE_ENABLE);
			} else {
				sendMsg(MSG_UPDATE_GET_CODE_BTN);
				timeCount--;
			}
		}
	}

}
