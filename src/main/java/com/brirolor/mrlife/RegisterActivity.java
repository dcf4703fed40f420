/*
 * Drives a phone-number registration screen: the user asks for a verification code, then submits
 * phone, code and password. Two worker threads make the network calls, GetCodeThread with a GET
 * and RegisterThread with a form POST. Each thread reports back only by posting a MSG_ constant to
 * the handler, which runs on the main thread and dismisses progress dialogs, shows toasts or
 * finishes the activity. After a code is sent, a Timer counts timeCount down once per second
 * through the same handler and keeps the get-code button disabled until it is re-enabled. The
 * progress dialogs are built lazily by onCreateDialog into fields that the handler later
 * dismisses.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brirolor.mrlife.util.AESHelper;
import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {

	// get code timer
	private Timer timer;
	/**
	 * Seconds left before the get-code button is enabled again; the timer task decrements it and
	 * the enable step resets it to 60.
	 */
	private int timeCount = 60;

	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to the dialog it builds.
	 */
	private static final int REGISTERING_DIALOG = 1;
	private static final int SENDING_CODE_DIALOG = 2;
	/**
	 * Set only when onCreateDialog first builds them, which is why the handler null-checks them
	 * before dismissing.
	 */
	private ProgressDialog registeringDialog;
	private ProgressDialog sendingCodeDialog;

	// key of msg
	public static final int MSG_REGISTER_SUCCEED = 0;
	public static final int MSG_CODE_INVALID = 1;
	public static final int MSG_PHONE_EXIST = 2;
	public static final int MSG_WAIT_FOR_CODE = 3;
	/**
	 * These three drive the countdown rather than reporting a network reply.
	 */
	public static final int MSG_GET_CODE_DISABLE = 4;
	public static final int MSG_GET_CODE_ENABLE = 5;
	public static final int MSG_UPDATE_GET_CODE_BTN = 6;
	public static final int MSG_GET_CODE_FAILED = 7;
	public static final int MSG_REGISTER_FAILED = 8;
	public static final int MSG_HAVE_REGISTERED = 9;

	private RelativeLayout btnBack;
	private Button btnGetCode;
	private Button btnRegister;
	private EditText etPhone;
	private EditText etCode;
	private EditText etPwd;
	private EditText etPwdAgain;
	
	/**
	 * Copied from the inputs at click time and passed to the worker threads by value, so later
	 * edits to the text boxes don't change a request already in flight.
	 */
	private String strPhoneNum;
	private String strCode;
	private String strPwd;
	
	/**
	 * Built on the main thread when the activity is constructed, so handleMessage runs there; the
	 * worker threads and the timer reach the UI only through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REGISTER_SUCCEED:
					if (registeringDialog != null) {
						registeringDialog.dismiss();
					}
					Toast.makeText(RegisterActivity.this, R.string.register_succeed, Toast.LENGTH_LONG).show();
					// Success is the only reply that closes the screen; every other reply leaves
					// the inputs in place for a retry.
					finish();
					break;
				case MSG_CODE_INVALID:
					if (registeringDialog != null) {
						registeringDialog.dismiss();
					}
					Toast.makeText(RegisterActivity.this, R.string.invalid_code, Toast.LENGTH_LONG).show();
					break;
				case MSG_PHONE_EXIST:
					if (registeringDialog != null) {
						registeringDialog.dismiss();
					}
					Toast.makeText(RegisterActivity.this, R.string.phone_exist, Toast.LENGTH_LONG).show();
					break;
				case MSG_WAIT_FOR_CODE:
					if (sendingCodeDialog != null) {
						sendingCodeDialog.dismiss();
					}
					Toast.makeText(RegisterActivity.this, R.string.wait_for_code, Toast.LENGTH_LONG).show();
					// The disable step is posted rather than run inline, so the countdown starts
					// after this case in message order.
					sendMsg(MSG_GET_CODE_DISABLE);
					break;
				case MSG_GET_CODE_DISABLE:
					btnGetCode.setEnabled(false);
					timer = new Timer();
					// Delay 0 and period 1000 ms: while timeCount is above 0 each tick posts an
					// update, and once it reaches 0 the tick posts enable. Starting from 60, that
					// is 60 updates and then enable on the 61st tick, about 60 seconds later.
					timer.schedule(new GetCodeEnableTimerTask(), 0, 1000);
					break;
				case MSG_GET_CODE_ENABLE:
					btnGetCode.setText(R.string.get_code);
					btnGetCode.setEnabled(true);
					// Cancelling and clearing the timer stops further ticks and lets onDestroy
					// skip it; resetting to 60 readies the next countdown.
					timer.cancel();
					timer = null;
					timeCount = 60;
					break;
				case MSG_UPDATE_GET_CODE_BTN:
					btnGetCode.setText("" + timeCount);
					break;
				case MSG_GET_CODE_FAILED:
					if (sendingCodeDialog != null) {
						sendingCodeDialog.dismiss();
					}
					Toast.makeText(RegisterActivity.this, R.string.get_code_failed, Toast.LENGTH_LONG).show();
					break;
				case MSG_REGISTER_FAILED:
					if (registeringDialog != null) {
						registeringDialog.dismiss();
					}
					Toast.makeText(RegisterActivity.this, R.string.register_failed, Toast.LENGTH_LONG).show();
					break;
				case MSG_HAVE_REGISTERED:
					if (sendingCodeDialog != null) {
						sendingCodeDialog.dismiss();
					}
					Toast.makeText(RegisterActivity.this, R.string.have_registered, Toast.LENGTH_LONG).show();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Wraps a what code in a new Message and queues it on the handler, so it can be called from
	 * the worker and timer threads.
	 */
	private void sendMsg(int msg) {
		Message message = new Message();
		message.what = msg;
		handler.sendMessage(message);
	}
	
	private void sendMsg(int msg, Object obj) {
		Message message = new Message();
		message.what = msg;
		message.obj = obj;
		handler.sendMessage(message);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		
		btnBack = (RelativeLayout) this.findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		
		btnGetCode = (Button) this.findViewById(R.id.btnGetCode);
		btnGetCode.setOnClickListener(this);
		
		etPhone = (EditText)this.findViewById(R.id.edInputPhoneNumber);
		etCode = (EditText)this.findViewById(R.id.edInputCode);
		etPwd = (EditText)this.findViewById(R.id.edInputPassword);
		etPwdAgain = (EditText)this.findViewById(R.id.edInputPasswordAgain);
		
		btnRegister = (Button)this.findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
	}
	
	
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.back_rl:
				this.finish();
				break;
				
			case R.id.btnGetCode:
				strPhoneNum = etPhone.getText().toString();
				// Only emptiness is checked here; the number is URL-encoded and sent as typed.
				if (strPhoneNum.equals("")) {
					showMessage(R.string.input_phone_number);
				} else {
					// The dialog is shown before the thread starts, so it already exists when the
					// thread's reply is handled.
					showDialog(SENDING_CODE_DIALOG);
					new GetCodeThread(strPhoneNum).start();
				}
				break;
				
			case R.id.btnRegister:
				onClickRegisterButton();
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case REGISTERING_DIALOG:
				dialog = buildCommittingDialog(RegisterActivity.this);
				break;
			case SENDING_CODE_DIALOG:
				dialog = buildSendingCodeDialog(RegisterActivity.this);
				break;
		}
		return dialog;
	}
	
	private Dialog buildCommittingDialog(RegisterActivity activity) {
		registeringDialog = new ProgressDialog(activity);
		registeringDialog.setMessage(getString(R.string.registering));
		registeringDialog.setCanceledOnTouchOutside(false);
		registeringDialog.setCancelable(false);
		return registeringDialog;
	}
	
	private Dialog buildSendingCodeDialog(RegisterActivity activity) {
		sendingCodeDialog = new ProgressDialog(activity);
		sendingCodeDialog.setMessage(getString(R.string.sending_code));
		sendingCodeDialog.setCanceledOnTouchOutside(false);
		sendingCodeDialog.setCancelable(false);
		return sendingCodeDialog;
	}
	
	public void onClickRegisterButton() {
		if (verifyInput()) {
			showDialog(REGISTERING_DIALOG);
			// Util.getPlatform() is evaluated here on the main thread and passed in with the
			// checked fields.
			new RegisterThread(strPhoneNum, strCode, strPwd, Util.getPlatform()).start();
		}
	}
	
	/**
	 * Checks the inputs in order and stops at the first problem with a toast: phone, code,
	 * password and repeated password must be non-empty, the password must be 6 to 16 characters
	 * inclusive, and the two entries must match. Along the way it fills strPhoneNum, strCode and
	 * strPwd for onClickRegisterButton. Example: "abc12" has 5 characters, so it fails the length
	 * check even when both entries match.
	 */
	private boolean verifyInput() {
		boolean result = false;
		
		strPhoneNum = etPhone.getText().toString();
		if (strPhoneNum.equals("")) {
			showMessage(R.string.input_phone_number);
			return result;
		}
		
		strCode = etCode.getText().toString();
		if (strCode.equals("")) {
			showMessage(R.string.input_code);
			return result;
		}
		
		strPwd = etPwd.getText().toString();
		if (strPwd.equals("")) {
			showMessage(R.string.input_password);
			return result;
		}

		String strPwdAgain = etPwdAgain.getText().toString();
		if (strPwdAgain.equals("")) {
			showMessage(R.string.input_password_again);
			return result;
		}
		
		int len = strPwd.length();
		if (len < 6 || len > 16) {
			showMessage(R.string.password_length_error);
			return result;
		}
		
		if (!strPwd.equals(strPwdAgain)) {
			showMessage(R.string.password_not_consistent);
			return result;
		}
		
		result = true;
		
		return result;
	}
	
	public void showMessage(int resID) {
		Toast.makeText(this, resID, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		// Stops a running countdown so its thread does not keep posting ticks after the activity
		// is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
			
	// countdown for get code
	private class GetCodeEnableTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread, so it only posts messages; at 0 it requests the enable
		 * step, and that step cancels this timer.
		 */
		@Override
		public void run() {
			if (timeCount == 0) {
				sendMsg(MSG_GET_CODE_ENABLE);
			} else {
				sendMsg(MSG_UPDATE_GET_CODE_BTN);
				timeCount--;
			}
		}
	}

	/**
	 * Requests a code for one phone number and maps the reply's JSON Code field. 200 starts the
	 * wait and the countdown, 304 reports the number as already registered, and any other code or
	 * any parse or network exception reports a get-code failure. Each path through the try blocks
	 * posts one message, which dismisses the sending dialog.
	 */
	private class GetCodeThread extends Thread {
		private String mPhone;
		
		public GetCodeThread(String phone) {
			mPhone = phone;
		}
		
		@Override
		public void run() {
			super.run();

			// create http url for getting code
			String urlString = "http://www.server.example/vercode.ashx?ver=1&opt=register&id=" + URLEncoder.encode(mPhone);
			URL url = null;
			try {
				url = new URL(urlString);
			}catch(MalformedURLException e) {
				e.printStackTrace();
			}

			InputStream is = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// 60000 ms bounds only the connect phase; no read timeout is set here.
				conn.setConnectTimeout(60000);
				is = conn.getInputStream();
				//Handle the response
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				// Reads until read returns -1 at end of stream. The bytes are decoded as UTF-8
				// only after all of them are collected, so a multi-byte character split across two
				// buffers still decodes correctly.
				while((len = is.read(buffer)) > 0){
					bos.write(buffer, 0, len);
				}
				bos.flush();
				String result = bos.toString("UTF-8");
				bos.close();
				try {
					JSONObject mResponseObject = new JSONObject(result);
					int code = mResponseObject.getInt("Code");
					if (code == 200) {
						sendMsg(MSG_WAIT_FOR_CODE);
					} else if(code == 304) {
						sendMsg(MSG_HAVE_REGISTERED);
					} else {
						sendMsg(MSG_GET_CODE_FAILED);
					}
				} catch(Exception e) {
					e.printStackTrace();
					sendMsg(MSG_GET_CODE_FAILED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMsg(MSG_GET_CODE_FAILED);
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
	 * Sends the phone and password as a JSON object encrypted by AESHelper with Util.AESKey and
	 * form-encoded as the field info; the platform and code go in the query string. A reply Code
	 * of 200 is success, 10001 an invalid code, 304 an existing phone, and any other code or
	 * exception a failure.
	 */
	private class RegisterThread extends Thread {
		private String mPhone;
		private String mPwd;
		private String mCode;
		private String mPlatform;
		
		public RegisterThread(String phone, String code, String pwd, String plat) {
			mPhone = phone;
			mCode = code;
			mPwd = pwd;
			mPlatform = plat;
		}
		
		@Override
		public void run() {
			super.run();
			
			//create http url for registering
			String urlString = "http://www.server.example/register.ashx?ver=1&plat=" + mPlatform
					+ "&vercode=" + mCode;
			
			JSONObject obj = new JSONObject();
			try {
				obj.put("name", mPhone);
				obj.put("psw", mPwd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String info = obj.toString();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("info", AESHelper.encrypt(info, Util.AESKey)));

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlString);
			InputStream is = null;

			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
				httpPost.setEntity(entity);
				HttpResponse response = httpClient.execute(httpPost);

				is = response.getEntity().getContent();
				//Handle the response
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while((len = is.read(buffer)) > 0){
					bos.write(buffer, 0, len);
				}
				bos.flush();
				String result = bos.toString("UTF-8");
				bos.close();
				
				try {
					JSONObject mResponseObject = new JSONObject(result);
					int code = mResponseObject.getInt("Code");
					if (code == 200) {
						sendMsg(MSG_REGISTER_SUCCEED);
					} else if(code == 10001) {
						sendMsg(MSG_CODE_INVALID);
					} else if(code == 304) {
						sendMsg(MSG_PHONE_EXIST);
					} else {
						sendMsg(MSG_REGISTER_FAILED);
					}
				} catch(Exception e) {
					e.printStackTrace();
					sendMsg(MSG_REGISTER_FAILED);
				}
			} catch(Exception e) {
				e.printStackTrace();
				sendMsg(MSG_REGISTER_FAILED);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Shuts down this one-off client's connection manager whether or not the request
				// succeeded, which releases its connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
}
