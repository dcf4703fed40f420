/*
 * Loads the merchant list from the getbusinesses endpoint on a worker thread, shows it, and opens
 * MerchantInfoActivity for the tapped merchant. onCreate starts GetMerchantsThread and shows a
 * loading dialog the user cannot cancel. The thread rebuilds listMerchantsData from the JSON array
 * and posts one of three message codes. The main-thread handler dismisses the dialog, then either
 * binds a MerchantsListAdapter and shows the list container, or hides the container and shows a
 * toast. The back key and the back row both just finish the activity.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brirolor.mrlife.ui.MerchantsListAdapter;
import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllMerchantsActivity extends Activity implements OnClickListener, OnItemClickListener {

	public static final int MSG_SHOW_MERCHANTS = 1;
	public static final int MSG_NO_MERCHANTS = 2;
	public static final int MSG_GET_MERCHANTS_FAILED = 3;
	
	/**
	 * onCreateDialog builds loadingDialog the first time showDialog is called with this id.
	 */
	private static final int LOADING_DIALOG = 1;
	
	private RelativeLayout btnBack, rlTitle;
	private ListView lvMerchants;
	private LinearLayout llMerchantList;
	private ProgressDialog loadingDialog;
	
	/**
	 * The worker thread writes this list, and the main thread reads it after the worker's message.
	 * Its keys match those that onItemClick reads.
	 */
	private List<Map<String, Object>> listMerchantsData = new ArrayList<Map<String, Object>>();
	MerchantsListAdapter adapter;
	
	/**
	 * The handler is bound to the main thread's looper because the activity is created there, so
	 * handleMessage may change views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SHOW_MERCHANTS:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				adapter = new MerchantsListAdapter(AllMerchantsActivity.this, listMerchantsData);
				lvMerchants.setAdapter(adapter);
				// Visibility is switched on the container, not on the ListView itself.
				llMerchantList.setVisibility(View.VISIBLE);
				break;
			case MSG_NO_MERCHANTS:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(AllMerchantsActivity.this, R.string.no_restaurants, Toast.LENGTH_LONG).show();
				llMerchantList.setVisibility(View.GONE);
				break;
			case MSG_GET_MERCHANTS_FAILED:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(AllMerchantsActivity.this, R.string.get_restaurants_failed, Toast.LENGTH_LONG).show();
				llMerchantList.setVisibility(View.GONE);
				break;
			}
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchants);
		
		btnBack = (RelativeLayout) findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		
		llMerchantList = (LinearLayout) findViewById(R.id.llMerchantList);

        lvMerchants = (ListView) findViewById(R.id.lvMerchants);
        lvMerchants.setOnItemClickListener(this);
        
        // The worker starts before the dialog is shown. Its message can only be handled after
        // onCreate returns, and by then showDialog has created loadingDialog.
        new GetMerchantsThread().start();
        showDialog(LOADING_DIALOG);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_rl:
			finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling is not called. onClick's finish closes the screen instead.
		onClick(btnBack);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The item is one of the maps built by the worker. "id" and "thumb_id" are unboxed from
		// Integer to int below.
		Map<String, Object> mapItem = (Map<String, Object>) arg0.getItemAtPosition(arg2);
		Intent it = new Intent(AllMerchantsActivity.this, MerchantInfoActivity.class);
		int merchantId = (Integer)mapItem.get("id");
		it.putExtra("merchant-id", merchantId);
		int thumbId = (Integer)mapItem.get("thumb_id");
		it.putExtra("thumb_id", thumbId);
		// The worker stored these fields as Strings, "" for a JSON null.
		// "merchant-category" is not passed on.
		String imageIdArray = (String)mapItem.get("image-id-array");
		it.putExtra("image-id-array", imageIdArray);
		String merchantName = (String)mapItem.get("merchant-name");
		it.putExtra("merchant-name", merchantName);
		String merchantDesc = (String)mapItem.get("merchant-desc");
		it.putExtra("merchant-desc", merchantDesc);
		String merchantPhone = (String)mapItem.get("merchant-phone");
		it.putExtra("merchant-phone", merchantPhone);
		String merchantAddress = (String)mapItem.get("merchant-address");
		it.putExtra("merchant-address", merchantAddress);
		startActivity(it);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
	    case LOADING_DIALOG:
	        dialog = buildLoadingDialog(AllMerchantsActivity.this);
	        break;
        default:
            // Any other dialog id gets null.
            dialog = null;
	    }
	    return dialog;
	}
	
	private Dialog buildLoadingDialog(AllMerchantsActivity activity) {
	    loadingDialog = new ProgressDialog(activity);

	    loadingDialog.setMessage(getString(R.string.searching_restaurants));
	    loadingDialog.setCanceledOnTouchOutside(false);
	    // The user cannot cancel this dialog, so only the handler dismisses it.
	    loadingDialog.setCancelable(false);

	    return loadingDialog;
	}
	
	private class GetMerchantsThread extends Thread {

		public GetMerchantsThread() {
			
		}
		
		@Override
		public void run() {
			super.run();
			
			// This is a fixed GET request with no parameters beyond the query string.
			String urlStr = "http://www.service.example/api.ashx?ver=1&opt=getbusinesses";
			URL url = null;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				// If the URL is malformed, url stays null. openConnection then throws, and the
				// outer catch reports MSG_GET_MERCHANTS_FAILED.
				e.printStackTrace();
			}
			
			InputStream is = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// The limits are 60 * 1000 ms = 60 s to connect and 60 s for each read, so a
				// stalled server can keep the dialog up that long.
				conn.setConnectTimeout(60 * 1000);
				conn.setReadTimeout(60 * 1000);
				is = conn.getInputStream();
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len = 0;
				// The loop stops when read returns -1 at end of stream. The bytes are collected
				// whole before decoding, so UTF-8 characters split across 2048-byte chunks still
				// decode correctly.
				while ((len = is.read(buffer)) > 0) {
					bos.write(buffer, 0, len);
				}
				bos.flush();
				String result = bos.toString("UTF-8");
				
				bos.close();
				
				// The list is emptied before parsing so only this response's merchants remain.
				listMerchantsData.clear();
				
                try {
                	JSONArray merchants = new JSONArray(result);
                	
                	for (int i = 0; i < merchants.length(); i++) {
                		Map<String, Object> mapItem = new HashMap<String, Object>();
                		
                		JSONObject merchantObject = merchants.getJSONObject(i);
                		
                		// getInt throws if Id or Icon is missing or not numeric. That ends the
                		// loop and sends the failure message. The other fields use
                		// Util.jsonString.
                		mapItem.put("id", merchantObject.getInt("Id"));
                		mapItem.put("thumb_id", merchantObject.getInt("Icon"));
                		// Imgs is stored as text, and MerchantInfoActivity parses it as a JSON
                		// array when it is opened.
                		mapItem.put("image-id-array", Util.jsonString(merchantObject, "Imgs"));
                		mapItem.put("merchant-name", Util.jsonString(merchantObject, "Name"));
                		mapItem.put("merchant-desc", Util.jsonString(merchantObject, "Desc"));
                		mapItem.put("merchant-phone", Util.jsonString(merchantObject, "Phone"));
                		mapItem.put("merchant-address", Util.jsonString(merchantObject, "Addr"));
                		mapItem.put("merchant-category", Util.jsonString(merchantObject, "CatName"));
                		
                		listMerchantsData.add(mapItem);
                	}
                	
                	// An empty but valid array leads to MSG_NO_MERCHANTS rather than the failure
                	// message.
                	if (listMerchantsData.size() > 0) {
                		sendMsg(MSG_SHOW_MERCHANTS);
                	} else {
                		sendMsg(MSG_NO_MERCHANTS);
                	}	
                } catch (Exception e) {
                	e.printStackTrace();
                	// Entries added before the error stay in the list. The failure branch hides
                	// the container.
                	sendMsg(MSG_GET_MERCHANTS_FAILED);
                }
			} catch (Exception e) {
				e.printStackTrace();
				
				sendMsg(MSG_GET_MERCHANTS_FAILED);
			} finally {
				// is is null when the connection never opened, so there is nothing to close.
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
	
}
