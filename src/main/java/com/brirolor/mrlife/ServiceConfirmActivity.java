/*
 * Shows a confirmation screen for a service order whose details arrive as Intent extras, and
 * submits that order to the server when OK is pressed. onCreate copies the extras into fields and
 * fills the views. onClick shows a modal progress dialog and starts SubmitOrderThread, which puts
 * those fields into the request URL, posts an auth code, and reads the JSON reply's Code. The
 * thread never touches views: it reports through sendMsg to the Handler, which runs on the main
 * thread, dismisses the dialog and shows a toast.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ServiceConfirmActivity extends Activity 
	implements OnClickListener{
	
	private RelativeLayout btnBack;
	
	private ImageView imgService;
	private TextView tvServiceName;
	private TextView tvNum;
	private TextView tvUnit;
	private Button btnOK;
	
	/**
	 * Dialog id passed to showDialog; onCreateDialog builds the dialog for this id, and the
	 * Activity keeps it for later showDialog calls.
	 */
	private static final int COMMITTING_DIALOG = 1;
	
	/**
	 * Set by buildCommittingDialog and dismissed by the handler; the null check there covers a
	 * reply arriving before the dialog exists.
	 */
	private ProgressDialog committingDialog;
	
	private String serviceName;
	private int serviceID;
	private String strAddress;
	private String strContact;
	private String strName;
	private String strNum;  //默认为空串，表示无
	private String strUnit; //默认为空串，表示无
	private String strComment;
	/**
	 * Stays -1 if the extra is missing; only 1, 2 and 3 pick an icon, so any other value keeps the
	 * image from the layout.
	 */
	private int serviceType = -1;
	private String serviceDate;
	private String serviceTime;
	
	/**
	 * Values of Message.what sent from SubmitOrderThread to the handler; each one picks a toast in
	 * handleMessage.
	 */
	public static final int MSG_COMMIT_SUCCEED = 0;
	public static final int MSG_COMMIT_FAIED = 1;
	public static final int MSG_INVALID_COUPON = 2;
	
	
	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to the main thread's looper and may update the UI.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the switch so the dialog closes for every outcome; on failure the
			// activity stays open and OK can be pressed again.
			if(committingDialog != null){
				committingDialog.dismiss();
			}
			switch(msg.what){
			case MSG_COMMIT_SUCCEED:
				Toast.makeText(ServiceConfirmActivity.this, R.string.commit_succeed, Toast.LENGTH_LONG).show();
				// The result is set before finish so the caller receives RESULT_OK; the failure
				// branches set no result.
				ServiceConfirmActivity.this.setResult(Activity.RESULT_OK);
				ServiceConfirmActivity.this.finish();
				break;
			case MSG_COMMIT_FAIED:
				Toast.makeText(ServiceConfirmActivity.this, R.string.commit_failed, Toast.LENGTH_SHORT).show();
				break;
			case MSG_INVALID_COUPON:
				Toast.makeText(ServiceConfirmActivity.this, R.string.invalid_coupon, Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Called from the worker thread; the message is only queued here and is handled later on the
	 * handler's thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_confirm);
		btnBack = (RelativeLayout)findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		imgService = (ImageView)findViewById(R.id.imgService);
		tvServiceName = (TextView)findViewById(R.id.tvServiceName);
		tvNum = (TextView)findViewById(R.id.tvNum);
		tvUnit = (TextView)findViewById(R.id.tvUnit);
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		
		Intent it = getIntent();
		serviceType = it.getIntExtra("service-type", -1);
		// A missing "sid" extra gives 0, which is still sent as svrid.
		serviceID = it.getIntExtra("sid", 0);
		serviceName = it.getStringExtra("service-name");
		serviceDate = it.getStringExtra("date");
		serviceTime = it.getStringExtra("time");
		strAddress = it.getStringExtra("address");
		strContact = it.getStringExtra("contact");
		strName = it.getStringExtra("name");
		strNum = it.getStringExtra("num");
		strUnit = it.getStringExtra("unit");
		strComment = it.getStringExtra("comment");
		
		if(serviceType == 1){//家政服务
			imgService.setImageResource(R.drawable.house_keeping_icon);
		}else if(serviceType == 3){//家电服务
			imgService.setImageResource(R.drawable.home_appliances_icon);
		}else if(serviceType == 2){//家居服务
			imgService.setImageResource(R.drawable.home_furnishing_icon);
		}
		
		tvServiceName.setText(serviceName);
		// An empty unit hides both the number and the unit views; any other unit shows both, with
		// strNum as the number.
		if(strUnit.equals("")){
			tvNum.setVisibility(View.GONE);
			tvUnit.setVisibility(View.GONE);
		}
		else{
			tvNum.setVisibility(View.VISIBLE);
			tvNum.setText(strNum);
			tvUnit.setVisibility(View.VISIBLE);
			tvUnit.setText(strUnit);
		}
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.back_rl:
			finish();
			break;
		case R.id.btnOK:
			// The dialog is shown before the thread starts, so it already exists when the reply
			// dismisses it; it cannot be cancelled, which blocks a second submit while one is
			// running.
			showDialog(COMMITTING_DIALOG);
			new SubmitOrderThread().start();
			break;
		}
		
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case COMMITTING_DIALOG:
			dialog = buildCommittingDialog(this);//创建等待进度框
			break;
		}
		return dialog;
	}
	
	private Dialog buildCommittingDialog(final ServiceConfirmActivity activity){
		committingDialog = new ProgressDialog(activity);
		committingDialog.setMessage(getString(R.string.committing));
		committingDialog.setCanceledOnTouchOutside(false);
		committingDialog.setCancelable(false);
		return committingDialog;
	}
	
	private class SubmitOrderThread extends Thread{

		@Override
		public void run() {
			super.run();
			// Order fields travel in the query string, and only the auth code goes in the POST
			// body.
			String urlStr = "http://www.service-host.example//api.ashx?ver=1&opt=addmysvr&svrid=" + 
			                 serviceID + "&name=" + URLEncoder.encode(Util.userAccount);
			
			// Date and time are joined by one space before encoding, so a date D and a time T
			// become svrtime=D+T.
			String param = 
					serviceDate + " " + serviceTime;
			param = URLEncoder.encode(param);
			param = "&svrtime=" + param;
			
			param += "&cname=";
			param += URLEncoder.encode(strName);
			
			param += "&addr=";
			param += URLEncoder.encode(strAddress);
			
			
			param += "&phone=";
			param += URLEncoder.encode(strContact);
			
			param += "&cme=";
			param += URLEncoder.encode(strComment);
			
			// proid and iosid are sent empty, and num is appended as given without URL encoding.
			param += "&proid=&iosid=";
			param += "&num=" + strNum;
			
			
			urlStr += param;
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlStr);
			// The auth code is built from the fixed key "submitsvr" and Util.userPwd, then sent as
			// the form field "Code".
			String strCode = Util.getAuthCode("submitsvr", Util.userPwd, false);
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("Code", strCode));
			InputStream is = null;
			try{
				HttpEntity httpEntity = new UrlEncodedFormEntity(data);
				httpPost.setEntity(httpEntity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				is = httpResponse.getEntity().getContent();
				// The whole body is buffered in 1 KB chunks until read returns -1 and is then
				// decoded as UTF-8.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();  
		        byte[] buffer = new byte[1024];  
		        int len = 0;  
		        while( (len = is.read(buffer)) > 0 ){  
		            bos.write(buffer, 0, len);  
		        }  
		        bos.flush();
		        String result = bos.toString("UTF-8");
		        bos.close();
		        
		        try{
					JSONObject mResponseObject = new JSONObject(result);
					// getInt throws when Code is missing or not an integer; the inner catch turns
					// that into a failure message.
					int code=mResponseObject.getInt("Code");
					// 200 means accepted and 10101 means an invalid coupon; every other code, and
					// any parse error, is reported as a general failure.
					if(code == 200){
						sendMsg(MSG_COMMIT_SUCCEED);
					}
					else if(code == 10101){
						sendMsg(MSG_INVALID_COUPON);
					}
					else{
						sendMsg(MSG_COMMIT_FAIED);
					}
				}catch(Exception e){
					e.printStackTrace();
					sendMsg(MSG_COMMIT_FAIED);
				}
				
				
			}catch(Exception e){
				// Network and encoding errors land here; the user sees the same failure toast as
				// for a rejected order.
				e.printStackTrace();
				sendMsg(MSG_COMMIT_FAIED);
			}
			finally{
				if(is != null){
					try{
						is.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				// Runs on every path, so the connection is released even after an exception.
				httpClient.getConnectionManager().shutdown();
			}
			
			
		}
		
	}
	
	
	
}
