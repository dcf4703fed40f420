/*
 * Runs the login screen. It reads a phone number and password, checks them locally, then sends the
 * login request on a LoginThread so the network call stays off the UI thread. The worker threads
 * report back only through sendMsg and the handler, which dismisses the progress dialogs, shows
 * toasts and decides what comes next. After a login succeeds, the first login on the device opens
 * ContactInfoActivity; later logins start a GetContactInfoThread, whose result closes the activity
 * with a ContactName extra. The UI and the workers share the "config" preferences, the two
 * checkbox flags, the credentials that verifyInput sets, and strContactName.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.mrlife.service.AndaSvr;
import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener
{
	/**
	 * Codes that worker threads send through sendMsg and that handleMessage dispatches on; each
	 * value must stay distinct.
	 */
	public final static int MSG_LOGIN_SUCCEED = 0;
	public final static int MSG_LOGIN_FAILED = 1;
	public final static int MSG_CLIENT_TOO_OLD = 2;
	public final static int MSG_GET_ACCOUNT_INFO_SUCCEED = 3;
	public final static int MSG_GET_ACCOUNT_INFO_FAILED = 4;
	public final static int MSG_ACCOUNT_PWD_INVALID = 5;
	
	/**
	 * Ids passed to showDialog. onCreateDialog builds the dialog and also stores it in the field
	 * that the handler later dismisses.
	 */
	private static final int LOGINING_DIALOG = 1;
	private static final int GETTING_ACCOUNT_INFO_DIALOG = 2;
	
	
	/**
	 * The "config" preferences hold RememberMe, AutoLogin, Account, Password, FirstLogin and the
	 * account fields saved after a login; both threads write through this one editor.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	private RelativeLayout btnBack;
	private EditText etPhone;
	private EditText etPwd;
	private LinearLayout llRememberMe;
	private ImageView imgRememberMe;
	private LinearLayout llAutoLogin;
	private ImageView imgAutoLogin;
	private TextView tvForgetPwd;
	private Button btnLogin;
	private Button btnRegister;
	
	private ProgressDialog loginingDialog;
	private ProgressDialog gettingAccountInfoDialog;
	
	/**
	 * verifyInput fills these, and the handler reuses them for the second request after a later
	 * login.
	 */
	private String strPhoneNum;
	private String strPwd;
	/**
	 * GetContactInfoThread writes this before it posts its success message, so the handler can
	 * read it when it builds the result intent.
	 */
	private String strContactName;
	
	/**
	 * Both default to true, matching the preference defaults; onCreate overwrites them from the
	 * saved values.
	 */
	private boolean bRememberMe = true;
	private boolean bAutoLogin = true;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, here the UI thread,
	 * so every case below can safely touch views and dialogs.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_LOGIN_SUCCEED:
			{
				// The dialog field stays null until showDialog has built it once, so each case
				// checks it before dismissing.
				if(loginingDialog != null)
				{
					loginingDialog.dismiss();
				}
				
				Util.logined = true;
				
				Intent broadcastIntent = new Intent(AndaSvr.ACTION_CONNECT_PUSH_SERVER);
				LoginActivity.this.sendBroadcast(broadcastIntent);	
				
				Intent it = new Intent(MainActivity.ACTION_LOGINED);
				LoginActivity.this.sendBroadcast(it);				
				
				// FirstLogin defaults to true, so the first successful login skips the
				// account-info fetch, goes to ContactInfoActivity and clears the flag.
				if(sp.getBoolean("FirstLogin", true))
				{
					editor.putBoolean("FirstLogin", false);
					editor.commit();
					Intent it1 = new Intent(LoginActivity.this, ContactInfoActivity.class);
					LoginActivity.this.startActivity(it1);
					LoginActivity.this.setResult(RESULT_OK);
					LoginActivity.this.finish();
				}
				else
				{
					// The second request uses the same phone and password that verifyInput
					// captured for the login.
					showDialog(GETTING_ACCOUNT_INFO_DIALOG);
					new GetContactInfoThread(strPhoneNum, strPwd, Util.getPlatform()).start();
				}				
			}break;
			
			case MSG_LOGIN_FAILED:
			{
				if(loginingDialog != null)
				{
					loginingDialog.dismiss();
				}
				
				Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
			}break;
			
			case MSG_CLIENT_TOO_OLD:
			{
				if(loginingDialog != null)
				{
					loginingDialog.dismiss();
				}
				Toast.makeText(LoginActivity.this, R.string.client_too_old, Toast.LENGTH_LONG).show();
			}break;
			
			case MSG_GET_ACCOUNT_INFO_SUCCEED:
			{
				if(gettingAccountInfoDialog != null)
				{
					gettingAccountInfoDialog.dismiss();					
				}
				
				// The caller gets the fetched display name in the "ContactName" extra along with
				// RESULT_OK.
				Intent it = new Intent();
				it.putExtra("ContactName", strContactName);
				LoginActivity.this.setResult(RESULT_OK, it);
				LoginActivity.this.finish();				
			}break;
			
			case MSG_GET_ACCOUNT_INFO_FAILED:
			{
				if(gettingAccountInfoDialog != null)
				{
					gettingAccountInfoDialog.dismiss();
					
				}
				Toast.makeText(LoginActivity.this, R.string.get_account_info_failed, Toast.LENGTH_LONG).show();
				// No setResult is made on this path, so the caller gets RESULT_CANCELED, which is
				// the Activity default.
				LoginActivity.this.finish();
			}break;
			
			case MSG_ACCOUNT_PWD_INVALID:
			{
				if(loginingDialog != null)
				{
					loginingDialog.dismiss();
				}
				
				Toast.makeText(LoginActivity.this, R.string.account_pwd_invalid, Toast.LENGTH_LONG).show();
			}break;
			
			default:
			{
				
			}break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Worker threads can call this; the message is queued and handled on the handler's thread.
	 */
	private void sendMsg(int flag)
	{
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		
		sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
		editor = sp.edit();
		
		btnBack = (RelativeLayout)findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		
		etPhone = (EditText)findViewById(R.id.edInputPhoneNumber);
		etPwd = (EditText)findViewById(R.id.edInputPassword);
		
		llRememberMe = (LinearLayout)findViewById(R.id.llRememberMe);
		llRememberMe.setOnClickListener(this);
		imgRememberMe = (ImageView)findViewById(R.id.imgRememberMe);
		
		llAutoLogin = (LinearLayout)findViewById(R.id.llAutoLogin);
		llAutoLogin.setOnClickListener(this);
		imgAutoLogin = (ImageView)findViewById(R.id.imgAutoLogin);
		
		tvForgetPwd = (TextView)findViewById(R.id.tvForgetPwd);
		tvForgetPwd.setOnClickListener(this);
		
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		btnRegister = (Button)findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		
		// RememberMe defaults to true, so a fresh install shows the box checked and both fields
		// empty (the "" defaults).
		if(sp.getBoolean("RememberMe", true))
		{
			imgRememberMe.setImageResource(R.drawable.checked);
			bRememberMe = true;
			
			etPhone.setText(sp.getString("Account", ""));
			etPwd.setText(sp.getString("Password", ""));
		}
		else
		{
			imgRememberMe.setImageResource(R.drawable.uncheck);
			bRememberMe = false;
		}
		
		if(sp.getBoolean("AutoLogin", true))
		{
			imgAutoLogin.setImageResource(R.drawable.checked);
			bAutoLogin = true;			
		}
		else
		{
			imgAutoLogin.setImageResource(R.drawable.uncheck);
			bAutoLogin = false;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.back_rl:
		{
			setResult(RESULT_CANCELED);
			finish();
		}break;
		
		case R.id.llRememberMe:
		{
			// Turning remember-me off also forces auto-login off, so auto-login is never left on
			// without remember-me.
			bRememberMe = !bRememberMe;
			
			if(bRememberMe)
			{
				imgRememberMe.setImageResource(R.drawable.checked);
			}
			else
			{
				imgRememberMe.setImageResource(R.drawable.uncheck);				
				// auto-login needs the remembered password
				bAutoLogin = false;
				imgAutoLogin.setImageResource(R.drawable.uncheck);
			}
		}break;
		
		case R.id.llAutoLogin:
		{
			// Turning auto-login on while remember-me is off is refused: the flag flips back to
			// false and a hint is shown.
			bAutoLogin = !bAutoLogin;
			
			if(bAutoLogin)
			{
				if(bRememberMe)
				{
					imgAutoLogin.setImageResource(R.drawable.checked);
				}
				else
				{
					showMessage(R.string.select_remember_me);
					imgAutoLogin.setImageResource(R.drawable.uncheck);
					bAutoLogin = false;
				}				
			}
			else
			{
				imgAutoLogin.setImageResource(R.drawable.uncheck);
			}
		}break;
		
		case R.id.tvForgetPwd:
		{
			Intent it1 = new Intent(LoginActivity.this, FindPasswordActivity.class);
			LoginActivity.this.startActivity(it1);		
		}break;		

		case R.id.btnRegister:
		{
			Intent it = new Intent(LoginActivity.this, RegisterActivity.class);
			LoginActivity.this.startActivity(it);
		}break;
		
		case R.id.btnLogin:
		{
			onClickLoginButton();
		}break;
		
		default:
		{
			
		}break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// An unknown id returns null.
		Dialog dialog = null;
		switch(id)
		{
		case LOGINING_DIALOG:
		{
			dialog = buildLoginingDialog(this);
		}break;
		
		case GETTING_ACCOUNT_INFO_DIALOG:
		{
			dialog = buildGettingAccountInfoDialog(this);
		}break;
		
		default:
		{
			
		}break;
		}
		return dialog;
	}
	
	private Dialog buildLoginingDialog(LoginActivity activity)
	{
		// The instance is kept in a field because the Activity caches managed dialogs by id; the
		// handler dismisses it through that reference. It cannot be cancelled, so it stays up
		// until a handler case dismisses it.
		loginingDialog = new ProgressDialog(activity);
		loginingDialog.setMessage(getString(R.string.logining));
		loginingDialog.setCanceledOnTouchOutside(false);
		loginingDialog.setCancelable(false);
		return loginingDialog;		
	}
	
	private Dialog buildGettingAccountInfoDialog(LoginActivity activity)
	{
		gettingAccountInfoDialog = new ProgressDialog(activity);
		gettingAccountInfoDialog.setMessage(getString(R.string.getting_account_info));
		gettingAccountInfoDialog.setCanceledOnTouchOutside(false);
		gettingAccountInfoDialog.setCancelable(false);
		return gettingAccountInfoDialog;
	}
	
	public void onClickLoginButton()
	{
		// verifyInput also sets strPhoneNum and strPwd, which are then passed to the thread.
		if(verifyInput())
		{
			showDialog(LOGINING_DIALOG);
			
			new LoginThread(strPhoneNum, strPwd, Util.getPlatform()).start();
		}
	}
	
	/**
	 * The checks run in order: phone not empty, password not empty, password length 6 to 16
	 * inclusive. Only the first failure shows a toast. For example "12345" (5 chars) is rejected,
	 * while a 16-char password passes. If the phone is empty, strPwd is not re-read.
	 */
	private boolean verifyInput()
	{
		boolean canLogin = false;
		
		strPhoneNum = etPhone.getText().toString();
		if(strPhoneNum.equals(""))
		{
			showMessage(R.string.input_phone_number);
		}
		else
		{
			strPwd = etPwd.getText().toString();
			
			if(strPwd.equals(""))
			{
				showMessage(R.string.input_password);
			}
			else
			{
				int nPwdLen = strPwd.length();
				if(nPwdLen < 6 || nPwdLen > 16)
				{
					showMessage(R.string.password_length_error);
				}
				else
				{
					canLogin = true;
				}
			}
		}
		
		return canLogin;
	}	
	
	public void showMessage(int resID)
	{
		Toast.makeText(this, resID, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Sends one login request and turns the response into exactly one handler message; on success
	 * it also saves the checkbox choices.
	 */
	private class LoginThread extends Thread
	{
		private String mPhone;
		private String mPassword;
		private String mPlatform;
		
		public LoginThread(String phone, String pwd, String plat)
		{
			mPhone = phone;
			mPassword = pwd;
			mPlatform = plat;
		}
		
		@Override
		public void run()
		{
			super.run();
			
			// A null auth code ends the attempt as a failure before any network call.
			String strCode = Util.getAuthCode("login", mPassword, true);
			if(strCode == null)
			{
				sendMsg(MSG_LOGIN_FAILED);
				return;
			}
			
			// URLEncoder.encode escapes the phone so characters such as '+' survive in the query
			// string.
			String urlStr = "http://api.service.example/auth.ashx?ver=1&plat=" + mPlatform + "&opt=q&id=" + URLEncoder.encode(mPhone) + "&code=" + strCode;
			URL url = null;
			try
			{
				url = new URL(urlStr);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			
			InputStream is = null;
			try
			{
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				// Only the connect timeout is set here, at 60 seconds; no read timeout is set in
				// this code.
				conn.setConnectTimeout(60 * 1000);
				
				is = conn.getInputStream();			
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				// The loop gathers raw bytes until read returns -1. It decodes UTF-8 only once at
				// the end, so a multi-byte character split across two 1024-byte reads still
				// decodes correctly.
				while((len = is.read(buffer)) > 0)
				{
					bos.write(buffer, 0, len);
				}
				bos.flush();
				
				String result = bos.toString("UTF-8");
				bos.close();			
								
				try
				{
					JSONObject mResponseObject = new JSONObject(result);
					// getInt throws when "Code" is missing or not numeric, and the inner catch
					// turns that into MSG_LOGIN_FAILED.
					int mCode = mResponseObject.getInt("Code");

					// 200 means success, 800 shows the client-too-old toast, 404 shows the
					// invalid-credentials toast, and any other value is a generic failure.
					if(mCode == 200)
					{
						Util.userAccount = mPhone;
						Util.userPwd = mPassword;
						
						sendMsg(MSG_LOGIN_SUCCEED);
						
						// With remember-me off, only the flag is saved. The old Account and
						// Password values stay stored, but onCreate does not load them while the
						// flag is false.
						if(bRememberMe)
						{
							editor.putBoolean("RememberMe", true);
							editor.putString("Account", mPhone);
							editor.putString("Password", mPassword);
						}
						else
						{
							editor.putBoolean("RememberMe", false);
						}
						
						if(bAutoLogin)
						{
							editor.putBoolean("AutoLogin", true);
						}
						else
						{
							editor.putBoolean("AutoLogin", false);
						}
						editor.commit();
						
					}
					else if(mCode == 800)
					{
						sendMsg(MSG_CLIENT_TOO_OLD);
					}
					else if(mCode == 404)
					{
						sendMsg(MSG_ACCOUNT_PWD_INVALID);
					}
					else
					{
						sendMsg(MSG_LOGIN_FAILED);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sendMsg(MSG_LOGIN_FAILED);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				sendMsg(MSG_LOGIN_FAILED);
			}
			finally
			{
				if(is != null)
				{				
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}			
		}
	}	
	
	/**
	 * Fetches the account's display name, address and contact phone, and stores them in the
	 * preferences. It uses the same request shape as LoginThread but a different auth code.
	 */
	private class GetContactInfoThread extends Thread
	{

		private String mPhone;
		private String mPassword;
		private String mPlatform;
		
		public GetContactInfoThread(String phone, String pwd, String plat)
		{
			mPhone = phone;
			mPassword = pwd;
			mPlatform = plat;
		}
		
		@Override
		public void run()
		{
			super.run();
			
			// A null auth code ends the fetch as a failure, so the handler dismisses the dialog
			// and closes the activity.
			String strCode = Util.getAuthCode("acctbase", mPassword, true);
			if(strCode == null)
			{
				sendMsg(MSG_GET_ACCOUNT_INFO_FAILED);
				return;
			}
			
			String urlStr = "http://api.service.example/auth.ashx?ver=1&plat=" + mPlatform + "&opt=q&id=" + URLEncoder.encode(mPhone) + "&code=" + strCode;
			URL url = null;
			try
			{
				url = new URL(urlStr);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			
			InputStream is = null;
			try
			{
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(60 * 1000);
				
				is = conn.getInputStream();			
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while((len = is.read(buffer)) > 0)
				{
					bos.write(buffer, 0, len);
				}
				bos.flush();
				
				String result = bos.toString("UTF-8");
				bos.close();			
				
				
				try
				{
					JSONObject mResponseObject = new JSONObject(result);
					// All three getString calls run before any put, so a missing key throws before
					// anything is saved and ends in MSG_GET_ACCOUNT_INFO_FAILED.
					strContactName = mResponseObject.getString("DisplayName");
					String strAddress = mResponseObject.getString("Address");
					String strContactPhone = mResponseObject.getString("ContactPhone");
					
					editor.putString("ContactName", strContactName);
					editor.putString("Address", strAddress);
					editor.putString("ContactPhone", strContactPhone);

					editor.commit();
					
					// The message is posted last, after strContactName is set and the preferences
					// are committed.
					sendMsg(MSG_GET_ACCOUNT_INFO_SUCCEED);					
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sendMsg(MSG_GET_ACCOUNT_INFO_FAILED);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				sendMsg(MSG_GET_ACCOUNT_INFO_FAILED);
			}
			finally
			{
				// Only the network stream needs closing here; the ByteArrayOutputStream holds
				// memory only.
				if(is != null)
				{				
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}		
	}
}
