/*
 * Lets the user change their password. onClick checks the fields in order: original not empty, new
 * not empty, repeat not empty, original equal to Util.userPwd, then new equal to repeat. It toasts
 * the first check that fails; if all pass, it shows a non-cancelable progress dialog and starts
 * UpdatePasswordThread. The thread sends the change over HTTP and reports back through the handler
 * with MSG_UPDATE_PWD_SUCCEED or MSG_UPDATE_PWD_FAILED. The handler dismisses the dialog, then
 * either finishes the activity or toasts the failure.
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

import com.brirolor.mrlife.util.AESHelper;
import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ModifyPwdActivity extends Activity implements View.OnClickListener {
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	private RelativeLayout btnBack;
	private EditText edPwd,edNewPwd,edNewPwdAgain;
	private Button btnOK;
	
	private static final int LOADING_DIALOG = 1;
	private ProgressDialog loadingDialog;
	
	public static final int MSG_UPDATE_PWD_SUCCEED = 1;
	public static final int MSG_UPDATE_PWD_FAILED = 2;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Dismisses the dialog for either result; loadingDialog is only set once
			// onCreateDialog has built it.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			switch (msg.what) {
			case MSG_UPDATE_PWD_SUCCEED:
				Toast.makeText(ModifyPwdActivity.this, R.string.update_pwd_succeed, Toast.LENGTH_LONG).show();
				finish();
				break;
			case MSG_UPDATE_PWD_FAILED:
				Toast.makeText(ModifyPwdActivity.this, R.string.update_pwd_failed, Toast.LENGTH_LONG).show();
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

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
		setContentView(R.layout.modify_password);
		
	    // The "config" preferences are also written by the worker thread, which stores the new
	    // password under "Password" when "RememberMe" is true or absent.
	    sp=getSharedPreferences("config",Context.MODE_PRIVATE);
	    editor = sp.edit();
		
		btnBack=(RelativeLayout)findViewById(R.id.back_rl);
        btnBack.setOnClickListener(this);
        
        edPwd=(EditText)findViewById(R.id.edOriginalPwd);
        edNewPwd=(EditText)findViewById(R.id.edNewPwd);
        edNewPwdAgain=(EditText)findViewById(R.id.edNewPwdAgain);
        
        btnOK=(Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);        
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();   
	    switch(id) {
	    case R.id.back_rl:
		    finish();
		    break;
	    case R.id.btnOK:	    	
	    	String strOriginalPwd=edPwd.getText().toString();
	    	if (strOriginalPwd.equals("")){
	    		showMessage(R.string.input_original_pwd);
	    	}
	    	else{
	    		String strNewPwd=edNewPwd.getText().toString();
	    		if (strNewPwd.equals("")){
	        		showMessage(R.string.input_new_pwd);
	        	}
	    		else{
	    			String strNewPwdAgain=edNewPwdAgain.getText().toString();
	        		if (strNewPwdAgain.equals("")){
	            		showMessage(R.string.input_new_pwd_again);
	            	}
	        		else{
	        			if (!strOriginalPwd.equals(Util.userPwd)){
	        				showMessage(R.string.invalid_original_pwd);
	        			}
	        			else if (!strNewPwd.equals(strNewPwdAgain)){
	        				showMessage(R.string.new_pwd_different);
	        			}
	        			else{
	        				// onCreateDialog builds this dialog through buildLoadingDialog, which
	        				// also keeps it in loadingDialog so the handler can dismiss it later.
	        				showDialog(LOADING_DIALOG);
	        				new UpdatePasswordThread(Util.userAccount, Util.getPlatform(), strNewPwd).start();
	        			}
	        		}
	    		}
	    	}
	    	break;
	    	default:
	    		break;
	    }
	}
	
	
	public void showMessage(int resid) {	
		Toast.makeText(this, resid, Toast.LENGTH_LONG)
		.show();	
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
    	switch (id) {
		case LOADING_DIALOG:
			dialog=buildLoadingDialog(this);	
            break;
		}
        return dialog;
	}
	
	private Dialog buildLoadingDialog(ModifyPwdActivity activity) {
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(getString(R.string.committing));
		loadingDialog.setCanceledOnTouchOutside(false);
		// Neither touch nor back closes the dialog, so the user stays on it until the handler
		// reports a result.
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}
	
	private class UpdatePasswordThread extends Thread {
		private String mAccount;
		private String mPlatform;
		private String mNewPwd;
		
		public UpdatePasswordThread(String account, String plat, String newPwd) {
			mAccount=account;
			mPlatform=plat;
			mNewPwd=newPwd;
		}

		@Override
		public void run() {
			super.run();
			
			// The auth code is computed from the current password before Util.userPwd is replaced;
			// a null code is reported as a failure without any request.
			String strCode = Util.getAuthCode("uptpsw", Util.userPwd, true);
			if (strCode==null){
				sendMsg(MSG_UPDATE_PWD_FAILED);
				return;
			}
			// new password is AES-encrypted with the upper-case MD5 of the current password
			String strKey = Util.stringToMD5(Util.userPwd);
			strKey = strKey.toUpperCase();
			String strPassword = AESHelper.encrypt(mNewPwd, strKey);
			// The ciphertext is URL-encoded because it is sent as a query parameter.
			strPassword = URLEncoder.encode(strPassword);
			String strUrl = "http://www.appserver.example/auth.ashx?ver=1&plat=" + mPlatform + "&opt=p&id=" + URLEncoder.encode(mAccount) +
					"&code=" + strCode + "&psw=" + strPassword;
			URL url = null;
			try{ 
				url = new URL(strUrl); 
			}catch (MalformedURLException e) { 
				e.printStackTrace(); 
			}
			
			InputStream is = null;
			try {  
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
				conn.setRequestMethod("GET");  
				conn.setConnectTimeout(60000);  
				is = conn.getInputStream();  
	
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024]; 
				int len = 0;  
				while ((len = is.read(buffer))>0) {  
					bos.write(buffer, 0, len);  
				}  
				bos.flush();  
				// The whole body is read in 1 KB chunks into memory and decoded as UTF-8 before
				// JSON parsing.
				String result = bos.toString("UTF-8");
				bos.close();
				try{
					JSONObject mResponseObject = new JSONObject(result);
					// Only a "Code" of 200 counts as success; any other code, a JSON error or an
					// I/O exception falls through to the single failure message at the end.
					int eCode = mResponseObject.getInt("Code");
					if (eCode == 200) {
						// Replaces the in-memory password, so later original-password checks in
						// onClick and auth codes use the new one.
						Util.userPwd = mNewPwd;
						if (sp.getBoolean("RememberMe", true)){
							editor.putString("Password", mNewPwd);
							editor.commit();
						}
						sendMsg(MSG_UPDATE_PWD_SUCCEED);
						return;
					}					
				} catch (Exception e) {  
					e.printStackTrace();  
				}				
				
			} catch (Exception e) {  
				e.printStackTrace();  
			} finally {  
				if (is != null) {  
					try {  
						is.close();  
					} catch (IOException e) {  
						e.printStackTrace();  
					}  
				}  
			}   
			// Reached on every path that did not return after a success.
			sendMsg(MSG_UPDATE_PWD_FAILED);
		}

	}
	

}
