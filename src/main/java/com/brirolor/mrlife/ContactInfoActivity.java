/*
 * Shows the signed-in user's contact name, address and phone, lets each be edited in another
 * screen, and submits the changes to a web service. onCreate starts a worker thread that queries
 * the service and stores the three values in the "config" preferences, then tells the UI thread
 * through the Handler, which copies them into the text views. Edits come back through
 * onActivityResult, which sets a per-field flag. Submit sends only the flagged fields. On
 * confirmed success the Handler writes those fields back to the preferences and closes the screen.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Acts as its own click listener, so onClick tells the views apart by resource id.
 */
public class ContactInfoActivity extends  Activity implements View.OnClickListener{

	/** 标题返回按钮 */
	private RelativeLayout btnBack;
	/**
	 * Tapping one of these three rows opens UpdateContactInfoActivity for that field, seeded with
	 * the text currently shown.
	 */
	private RelativeLayout rlContactName;
	private RelativeLayout rlAddress;
	private RelativeLayout rlContactPhone;
	private Button btnSubmit;
	/**正在获取联系人信息框*/
	private ProgressDialog gettingContactInfoDialog;
	/**正在提交更改信息框*/
	private ProgressDialog committingDialog;
	
	/**联系人姓名控件*/
	private TextView tvContactName;
	/**联系人地址控件*/
	private TextView tvAddress;
	/**联系人电话控件*/
	private TextView tvContactPhone;
	
	
	/**
	 * Dialog ids and Handler message codes are separate sets of numbers. COMMITTING_DIALOG and
	 * MSG_GET_CONTACT_INFO_FAILED both being 2 does not clash, because the first goes only to
	 * showDialog/onCreateDialog and the second only to Message.what.
	 */
	private static final int GETTING_CONTACT_INFO_DIALOG = 1;
	private static final int COMMITTING_DIALOG = 2;
	public static final int MSG_GET_CONTACT_INFO_FAILED = 2;
	public static final int MSG_GET_CONTACT_INFO_SUCCEED = 1;
	public static final int MSG_UPDATE_CONTACT_INFO_SUCCEED = 3;
	public static final int MSG_UPDATE_CONTACT_INFO_FAILED = 4;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to know
	 * which text view the returned text belongs to.
	 */
	public static final int RC_UPDATE_CONTACT_NAME = 1; 
	public static final int RC_UPDATE_CONTACT_ADDRESS = 2; 
	public static final int RC_UPDATE_CONTACT_PHONE = 3;
	
	/**
	 * The "config" preferences cache the last known ContactName, Address and ContactPhone. The
	 * single editor is used from both the query thread and the Handler.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	/**
	 * Each flag turns true only after an edit screen returns RESULT_OK, and never resets. It
	 * decides which fields Submit sends and which the Handler saves after success.
	 */
	private boolean bUpdateContactName = false;
	private boolean bUpdateContactAddress = false;
	private boolean bUpdateContactPhone = false;
	
	/**
	 * The only way the worker threads reach the UI. The Handler turns the posted code into dialog
	 * dismissal, toasts and view updates on the main thread.
	 */
	private void sendMsg( int flag) 
	{  
	    Message msg = new Message();  
	    msg.what = flag;
	    handler.sendMessage(msg); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.contact_info);
		
		// Must run before the query thread starts, because that thread commits results through
		// this editor.
		sp = getSharedPreferences("config", MODE_PRIVATE);
        editor = sp.edit();
		
		btnBack = (RelativeLayout)findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		
		rlContactName = (RelativeLayout)findViewById(R.id.contact_name_rl);		
		rlContactName.setOnClickListener(this);
		
		rlAddress = (RelativeLayout)findViewById(R.id.address_rl);
		rlAddress.setOnClickListener(this);
		
		rlContactPhone = (RelativeLayout)findViewById(R.id.contact_phone_rl);
		rlContactPhone.setOnClickListener(this);
		
		btnSubmit = (Button)findViewById(R.id.btnOK);		
		btnSubmit.setOnClickListener(this);
		
		tvContactName = (TextView)findViewById(R.id.tvContactName);
		
		tvAddress = (TextView)findViewById(R.id.tvAddress);
		
		tvContactPhone = (TextView)findViewById(R.id.tvContactPhone);
		
		// The loading dialog cannot be cancelled, so the screen stays blocked until the Handler
		// receives a success or failure message from this thread.
		showDialog(GETTING_CONTACT_INFO_DIALOG);
		new GetContactInfoThread(Util.userAccount, Util.userPwd,
				Util.getPlatform()).start();
		
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.back_rl:
			finish();
			break;
		case R.id.contact_name_rl:
			Intent it = new Intent(ContactInfoActivity.this, UpdateContactInfoActivity.class);
			it.putExtra("update_type", UpdateContactInfoActivity.UPDATE_TYPE_CONTACT_NAME);
			it.putExtra("content", tvContactName.getText().toString());
			startActivityForResult(it,RC_UPDATE_CONTACT_NAME);
			break;
		case R.id.address_rl:
			Intent it1 = new Intent(ContactInfoActivity.this, UpdateContactInfoActivity.class);
			it1.putExtra("update_type", UpdateContactInfoActivity.UPDATE_TYPE_CONTACT_ADDRESS);
			it1.putExtra("content", tvAddress.getText().toString());
			startActivityForResult(it1,RC_UPDATE_CONTACT_ADDRESS);
			break;
		case R.id.contact_phone_rl:
			Intent it2 = new Intent(ContactInfoActivity.this, UpdateContactInfoActivity.class);
			it2.putExtra("update_type", UpdateContactInfoActivity.UPDATE_TYPE_CONTACT_PHONE);
			it2.putExtra("content", tvContactPhone.getText().toString());
			startActivityForResult(it2,RC_UPDATE_CONTACT_PHONE);
			break;
		case R.id.btnOK:
			// Untouched fields go out as empty strings. For example, if only the phone was edited,
			// the request carries newname= and newaddr= with no value.
			String newName = "";
			String newAddr = "";
			String newPhone = "";
			if(bUpdateContactName)
			{
				newName = tvContactName.getText().toString();				
			}			
			if(bUpdateContactAddress)
			{
				newAddr = tvAddress.getText().toString();				
			}			
			if(bUpdateContactPhone)
			{
				newPhone = tvContactPhone.getText().toString();				
			}	
			// Blocks the screen until UpdateContactInfoThread reports back. The Handler either
			// finishes the activity or dismisses the dialog and leaves the edits in place.
			showDialog(COMMITTING_DIALOG);
			new UpdateContactInfoThread(Util.userAccount,Util.userPwd,
					Util.getPlatform(),newName,newAddr,newPhone).start();
			break;
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return updates a view and sets its flag, so backing out of the edit
		// screen leaves the field marked unchanged.
		if(requestCode == RC_UPDATE_CONTACT_NAME && resultCode == RESULT_OK)
		{
			tvContactName.setText(data.getStringExtra("new-content"));
			bUpdateContactName = true;
		}
		if(requestCode == RC_UPDATE_CONTACT_ADDRESS && resultCode == RESULT_OK)
		{
			tvAddress.setText(data.getStringExtra("new-content"));
			bUpdateContactAddress = true;
		}
		if(requestCode == RC_UPDATE_CONTACT_PHONE && resultCode == RESULT_OK)
		{
			tvContactPhone.setText(data.getStringExtra("new-content"));
			bUpdateContactPhone = true;
		}
	}
	
	/**
	 * For a managed dialog, Android calls this only the first time showDialog uses a given id and
	 * reuses the result afterwards. So each builder runs at most once per activity instance, and
	 * its field keeps a reference the Handler can dismiss.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
        case GETTING_CONTACT_INFO_DIALOG:
            dialog = buildGettingContactInfoDialog(this);
            break;
        case COMMITTING_DIALOG:
            dialog = buildCommittingDialog(this);
            break;
        }
        return dialog;
	}
	
	/**
	 * Non-cancelable by back key or outside touch, so the user cannot act on fields before the
	 * query completes.
	 */
	private Dialog buildGettingContactInfoDialog(ContactInfoActivity activity) 
    {

        gettingContactInfoDialog = new ProgressDialog(activity);

        gettingContactInfoDialog.setMessage(getString(R.string.getting_contact_info));
        gettingContactInfoDialog.setCanceledOnTouchOutside(false);
        gettingContactInfoDialog.setCancelable(false);
        return gettingContactInfoDialog;
    }
	
	private Dialog buildCommittingDialog(ContactInfoActivity activity) 
    {

		committingDialog = new ProgressDialog(activity);

        committingDialog.setMessage(getString(R.string.committing1));
        committingDialog.setCanceledOnTouchOutside(false);
        committingDialog.setCancelable(false);
        return committingDialog;
    }
	
	/**
	 * Created while the activity is constructed on the main thread, so the no-argument constructor
	 * binds it to the main looper. Messages from the worker threads are therefore handled where
	 * views may be touched.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) 
            {
            case MSG_GET_CONTACT_INFO_FAILED:
            	if(gettingContactInfoDialog!=null)
            		gettingContactInfoDialog.dismiss() ; 
            	Toast.makeText(ContactInfoActivity.this, R.string.get_contact_info_failed, Toast.LENGTH_LONG).show();
            	break;
            case MSG_GET_CONTACT_INFO_SUCCEED:
            	if(gettingContactInfoDialog!=null)
            		gettingContactInfoDialog.dismiss() ;
            	// Reads back the values the query thread just committed; the empty-string defaults
            	// apply if a key was never written.
            	String strContactName = sp.getString("ContactName", "");
            	tvContactName.setText(strContactName);
            	String strAddress = sp.getString("Address", "");
            	tvAddress.setText(strAddress);
            	String strContactPhone = sp.getString("ContactPhone", "");
            	tvContactPhone.setText(strContactPhone);
            	break;
            case MSG_UPDATE_CONTACT_INFO_SUCCEED:
            	if(committingDialog!=null)
            		committingDialog.dismiss(); 
            	Toast.makeText(ContactInfoActivity.this, R.string.update_info_succeed, Toast.LENGTH_SHORT).show();
            	// Only edited fields overwrite the cache; unedited keys keep the values fetched at
            	// startup.
            	if(bUpdateContactName)
            	{
            		editor.putString("ContactName", tvContactName.getText().toString());
            	}
            	if(bUpdateContactAddress)
            	{
            		editor.putString("Address", tvAddress.getText().toString());
            	}
            	if(bUpdateContactPhone)
            	{
            		editor.putString("ContactPhone", tvContactPhone.getText().toString());
            	}
            	editor.commit();
            	// RESULT_OK goes to the caller only when the contact name changed. An address-only
            	// or phone-only change finishes with the default result.
            	if(bUpdateContactName)
            	{
            		setResult(Activity.RESULT_OK);
            	}
            	finish();
            	break;            	
            case MSG_UPDATE_CONTACT_INFO_FAILED:
            	if(committingDialog!=null)
            		committingDialog.dismiss(); 
            	Toast.makeText(ContactInfoActivity.this, R.string.update_info_failed, Toast.LENGTH_SHORT).show();
            	break;            	
            }
            super.handleMessage(msg);
        }
    };
	
	/**
	 * Queries the service for the account's stored contact details. It stores them through the
	 * shared editor, then reports success or failure with exactly one message on every path.
	 */
	private class GetContactInfoThread extends Thread {
    	private String mPhone;
    	private String mPassword;
    	private String mPlatform;

        public GetContactInfoThread(String phone, String pwd, String plat) {
        	mPhone = phone;
        	mPassword = pwd;
        	mPlatform = plat;
        	
        }
        
        @Override
        public void run() {
        	super.run();
        	
        	// A null code aborts before any network work and reports failure so the loading dialog
        	// is dismissed.
        	String strCode = Util.getAuthCode("acctbase", mPassword, true);
        	if(strCode == null)
        	{
        		sendMsg(MSG_GET_CONTACT_INFO_FAILED);
        		return;
        	}
        	
        	// The request is a GET with opt=q, the URL-encoded account id and the code from
        	// Util.getAuthCode.
        	String urlStr = "http://www.service.example/auth.ashx?ver=1&plat="
        		+ mPlatform;
        	urlStr += "&opt=q&id=";
        	urlStr += URLEncoder.encode(mPhone);
        	urlStr += "&code=";
        	urlStr += strCode;
                
        	URL url = null;     
            try 
            {              
            	url = new URL(urlStr);
            } catch (MalformedURLException e) 
            {
            	e.printStackTrace();
            }
              
            InputStream is = null;
            try
            {
            	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            	conn.setRequestMethod("GET");
            	// Bounds only the connection phase; reading the response has no timeout set here.
            	conn.setConnectTimeout(60*1000);
            	is = conn.getInputStream();
            	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            	byte[] buffer = new byte[1024];
            	int len = 0;
            	// read returns -1 at end of stream, which ends the loop, and each chunk of up to
            	// 1024 bytes is appended in order.
            	while ((len = is.read(buffer)) > 0) 
            	{
            		bos.write(buffer, 0, len);            			
            	}
            	bos.flush();
            	String result = bos.toString("UTF-8");
            	bos.close();
            	try
        		{
        			// All three keys must be present. A missing one makes getString throw, which
        			// is reported as a failure before anything is committed.
        			JSONObject mResponseObject = new JSONObject(result);
        			String strContactName = mResponseObject.getString("DisplayName");
        			String strAddress = mResponseObject.getString("Address");
        			String strContactPhone = mResponseObject.getString("ContactPhone");
        			editor.putString("ContactName", strContactName);
        			editor.putString("Address", strAddress);
        			editor.putString("ContactPhone", strContactPhone);
        			editor.commit();
        			// Sent only after commit returns, so the Handler's reads see the new values.
        			sendMsg(MSG_GET_CONTACT_INFO_SUCCEED);
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        			sendMsg(MSG_GET_CONTACT_INFO_FAILED);
        		}
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            	// Catches network and stream errors, including any raised while opening the
            	// connection.
            	sendMsg(MSG_GET_CONTACT_INFO_FAILED);
            }
            finally
            {
            	// Runs on success and failure alike so the response stream is always released.
            	if(is != null)
            	{
            		try 
            		{
            			is.close();
            		} catch (IOException e) 
            		{
            			e.printStackTrace();
            		}
            	}
            }
        }
    }
	
	/**
	 * Submits the edited fields to the service and treats only a JSON reply with Code 200 as
	 * success. Every other outcome ends in the failure message sent after the finally block.
	 */
	private class UpdateContactInfoThread extends Thread {
    	private String mPhone;
    	private String mPassword;
    	private String mPlatform;
    	private String mNewContactName;
    	private String mNewContactAddress;
    	private String mNewContactPhone;
    	

        public UpdateContactInfoThread(String phone, String pwd, String plat,
        		String newName, String newAddr ,String newPhone) 
        {
        	mPhone = phone;
        	mPassword = pwd;
        	mPlatform = plat;
        	// The values are encoded once here, so run appends them to the query string without
        	// encoding them again.
        	mNewContactName = URLEncoder.encode(newName);
        	mNewContactAddress = URLEncoder.encode(newAddr);
        	mNewContactPhone = URLEncoder.encode(newPhone);
        }
        
        @Override
        public void run() {
        	super.run();
        	
        	// Uses a different operation label from the query thread. A null code reports failure
        	// without contacting the service.
        	String strCode = Util.getAuthCode("uptacct", mPassword, true);
        	if(strCode == null)
        	{
        		sendMsg(MSG_UPDATE_CONTACT_INFO_FAILED);
        		return;
        	}
        	
        	// Same endpoint as the query but with opt=p plus the newname, newaddr and newphone
        	// parameters.
        	String urlStr = "http://www.service.example/auth.ashx?ver=1&plat="
        		+ mPlatform;
        	urlStr += "&opt=p&id=";
        	urlStr += URLEncoder.encode(mPhone);
        	urlStr += "&code=";
        	urlStr += strCode;
        	urlStr += "&newname=";
        	urlStr += mNewContactName;
        	urlStr += "&newaddr=";
        	urlStr += mNewContactAddress;
        	urlStr += "&newphone=";
        	urlStr += mNewContactPhone;
                
        	URL url = null;     
            try 
            {              
            	url = new URL(urlStr);
            } catch (MalformedURLException e) 
            {
            	e.printStackTrace();
            }
              
            InputStream is = null;
            try
            {
            	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            	conn.setRequestMethod("GET");
            	conn.setConnectTimeout(60*1000);
            	is = conn.getInputStream();
            	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            	byte[] buffer = new byte[1024];
            	int len = 0;
            	while ((len = is.read(buffer)) > 0) 
            	{
            		bos.write(buffer, 0, len);            			
            	}
            	bos.flush();
            	String result = bos.toString("UTF-8");
            	bos.close();
            	try
        		{
        			JSONObject mResponseObject = new JSONObject(result);        			
        			// getInt throws if Code is missing or not numeric. That lands in the catch
        			// below and falls through to the failure message.
        			int nCode = mResponseObject.getInt("Code");
        			if(nCode == 200)
        			{
        				// Returning here still runs the finally block to close the stream, but
        				// skips the failure message after it. A 200 reply therefore produces
        				// exactly one success message.
        				sendMsg(MSG_UPDATE_CONTACT_INFO_SUCCEED);
        				return;
        			}        
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            finally
            {
            	// Closes the stream on every path, including the early return on success.
            	if(is != null)
            	{
            		try 
            		{
            			is.close();
            		} catch (IOException e) 
            		{
            			e.printStackTrace();
            		}
            	}
            }
            // reached only when the update was not confirmed with code 200
            sendMsg(MSG_UPDATE_CONTACT_INFO_FAILED);
        }
    }
}
