/*
 * Fetches every coupon from the getallpro endpoint on a worker thread, lists them, and opens
 * CouponDetailsActivity for the tapped one. onCreate shows a loading dialog the user cannot cancel
 * and starts GetAllCouponsThread. The thread rebuilds listAllCouponsData from the JSON array,
 * looking up each coupon's service type through DBHelper, then posts one of three message codes.
 * The handler runs on the main thread: it dismisses the dialog, then either binds a new
 * CouponsListAdapter to the list or hides the list and shows a toast. The worker writes the list,
 * and the UI reads it only once the message arrives.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brirolor.mrlife.ui.CouponsListAdapter;
import com.brirolor.mrlife.util.DBHelper;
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

public class AllCouponsActivity extends Activity implements OnClickListener, OnItemClickListener {

	/**
	 * These message codes are sent by the worker through sendMsg. handleMessage switches on them
	 * and ignores any other value.
	 */
	public static final int MSG_GET_COUPONS_SUCCEED = 1;
	public static final int MSG_NO_COUPONS = 2;
	public static final int MSG_GET_COUPONS_FAILED = 3;
	
	/**
	 * This id is passed to showDialog. onCreateDialog builds the ProgressDialog for it the first
	 * time it is shown.
	 */
	private static final int LOADING_DIALOG = 2;
	
	private RelativeLayout btnBack;
	private ListView lvAllCoupons;
	private ProgressDialog loadingDialog;
	
	/**
	 * GetAllCouponsThread fills this list with one map per coupon. The map keys are the same
	 * strings that onItemClick reads back.
	 */
	private List<Map<String, Object>> listAllCouponsData = new ArrayList<Map<String, Object>>();
	CouponsListAdapter adapter;
	
	private DBHelper dbHelper;
	
	/**
	 * The handler is created while the activity is built on the main thread, so handleMessage runs
	 * there and may change views. Each branch dismisses the loading dialog first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_GET_COUPONS_SUCCEED:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// Each success message creates a fresh adapter around the same list the worker
				// filled.
				adapter = new CouponsListAdapter(AllCouponsActivity.this, listAllCouponsData);
				lvAllCoupons.setAdapter(adapter);
				lvAllCoupons.setVisibility(View.VISIBLE);
				break;
			case MSG_NO_COUPONS:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(AllCouponsActivity.this, R.string.no_coupons, Toast.LENGTH_LONG).show();
				lvAllCoupons.setVisibility(View.GONE);
				break;
			case MSG_GET_COUPONS_FAILED:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(AllCouponsActivity.this, R.string.get_coupons_failed, Toast.LENGTH_LONG).show();
				lvAllCoupons.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	/**
	 * Called from the worker thread. It only hands the code to the handler, so all UI work happens
	 * later on the main thread.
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
		setContentView(R.layout.all_coupons);
		
		dbHelper = DBHelper.getInstance(this);
		
		btnBack = (RelativeLayout) findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		
		lvAllCoupons = (ListView) findViewById(R.id.lvAllCoupons);
		lvAllCoupons.setOnItemClickListener(this);
        
      //showing a loading dialog
        showDialog(LOADING_DIALOG);
        // The dialog is shown before the worker starts. No message can be handled until onCreate
        // returns, so loadingDialog is already set when the handler needs it.
        new GetAllCouponsThread().start();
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
		// onClick finishes the activity before the default back handling runs.
		onClick(btnBack);
		super.onBackPressed();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The casts below must match what the worker stored. Ids are Integer and discount is
		// Double. The rest are Strings from Util.jsonString, "" for a JSON null. "title" is not
		// passed on.
		Map<String, Object> mapItem = (Map<String, Object>) arg0.getItemAtPosition(arg2);
		
		if (mapItem != null) {
			Intent it = new Intent(AllCouponsActivity.this, CouponDetailsActivity.class);
			it.putExtra("coupon-id", (Integer)mapItem.get("coupon-id"));
			it.putExtra("service-type", (Integer)mapItem.get("service-type"));
			it.putExtra("thumb-id", (Integer)mapItem.get("thumb-id"));
			it.putExtra("start-time", (String)mapItem.get("start-time"));
			it.putExtra("end-time", (String)mapItem.get("end-time"));
			it.putExtra("discount-type", (String)mapItem.get("discount-type"));
			it.putExtra("discount", (Double)mapItem.get("discount"));
			it.putExtra("use-method", (String)mapItem.get("use-method"));
			it.putExtra("des", (String)mapItem.get("des"));
			it.putExtra("merchant-name", (String)mapItem.get("merchant-name"));
			it.putExtra("merchant-address", (String)mapItem.get("merchant-address"));
			it.putExtra("merchant-phone", (String)mapItem.get("merchant-phone"));
			startActivity(it);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
	    case LOADING_DIALOG:
	        dialog = buildLoadingDialog(AllCouponsActivity.this);
	        break;
        // Any dialog id other than LOADING_DIALOG gets null.
        default:
            dialog = null;
	    }
	    return dialog;
	}
	
	private Dialog buildLoadingDialog(AllCouponsActivity activity) {
	    loadingDialog = new ProgressDialog(activity);

	    loadingDialog.setMessage(getString(R.string.loading));
	    // Neither a touch outside nor the back key can close the dialog, so only the handler's
	    // dismiss removes it.
	    loadingDialog.setCanceledOnTouchOutside(false);
	    loadingDialog.setCancelable(false);

	    return loadingDialog;
	}
	
	private class GetAllCouponsThread extends Thread {

		public GetAllCouponsThread() {
			
		}
		
		@Override
		public void run() {
			super.run();
			
			String urlStr = "http://www.service.example/api.ashx?ver=1&opt=getallpro";
			URL url = null;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				// If the URL is malformed, url stays null. openConnection below then throws, and
				// the outer catch reports MSG_GET_COUPONS_FAILED.
				e.printStackTrace();
			}
			
			InputStream is = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// 60 * 1000 ms = 60 s to connect, and for each read.
				conn.setConnectTimeout(60 * 1000);
				conn.setReadTimeout(60 * 1000);
				is = conn.getInputStream();
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len = 0;
				// read returns -1 at end of stream, which ends the loop. For example, a 5000-byte
				// body takes at least three reads of up to 2048 bytes each.
				while ((len = is.read(buffer)) > 0) {
					bos.write(buffer, 0, len);
				}
				bos.flush();
				// The whole body is decoded as UTF-8 in one step, so multi-byte characters split
				// across buffer chunks still decode correctly.
				String result = bos.toString("UTF-8");
				
				bos.close();
				
				// The list is emptied before parsing so it holds only this response's coupons.
				listAllCouponsData.clear();
                try {
                	JSONArray coupons = new JSONArray(result);

                	for (int i = 0; i < coupons.length(); i++) {
                		Map<String, Object> mapItem = new HashMap<String, Object>();
                		
                		JSONObject couponObject = coupons.getJSONObject(i);
                		
                		// getInt and getDouble throw if a key is missing or not numeric. That ends
                		// the parse and sends MSG_GET_COUPONS_FAILED. The text fields go through
                		// Util.jsonString instead.
                		mapItem.put("coupon-id", couponObject.getInt("ProId"));	//优惠券ID
                		//根据服务ID找出服务类型
                		if (couponObject.has("SvrId")) {
	                		// Coupons without SvrId get service type -1 instead of a database
	                		// lookup.
	                		int serviceId = couponObject.getInt("SvrId");
	                		mapItem.put("service-type", dbHelper.getServiceType(serviceId));
                		} else {
                			mapItem.put("service-type", -1);
                		}
                		mapItem.put("thumb-id", couponObject.getInt("ImgId"));	//关联图片ID
                		
                		mapItem.put("title", Util.jsonString(couponObject, "Name"));	//优惠券标题
                		mapItem.put("start-time", Util.jsonString(couponObject, "StartTime"));//	生效时间
                		mapItem.put("end-time", Util.jsonString(couponObject, "EndTime"));//	过期时间
                		mapItem.put("discount-type", Util.jsonString(couponObject, "DiscountType"));//	优惠类型
                		mapItem.put("discount", couponObject.getDouble("Discount"));//	折扣值
                		mapItem.put("use-method", Util.jsonString(couponObject, "UseMethod"));//	使用方法
                		mapItem.put("des", Util.jsonString(couponObject, "Description"));//	优惠券描述
                		mapItem.put("merchant-name", Util.jsonString(couponObject, "CorpName"));//	所在商家名称
                		mapItem.put("merchant-address", Util.jsonString(couponObject, "CorpAddr"));//	商家地址
                		mapItem.put("merchant-phone", Util.jsonString(couponObject, "CorpPhone"));//	商家联系人电话
                		
                		listAllCouponsData.add(mapItem);
                	}
                	
                	// An empty array still parses, so it leads to MSG_NO_COUPONS rather than the
                	// failure message.
                	if (listAllCouponsData.size() > 0) {
                		sendMsg(MSG_GET_COUPONS_SUCCEED);
                	} else {
                		sendMsg(MSG_NO_COUPONS);
                	}
                } catch (Exception e) {
                	// An error partway through leaves the entries already added in the list. The
                	// failure branch hides the list view.
                	sendMsg(MSG_GET_COUPONS_FAILED);
                }
				
			} catch (Exception e) {
				e.printStackTrace();
				
				sendMsg(MSG_GET_COUPONS_FAILED);
			} finally {
				// is stays null if the connection never opened, so there is nothing to close.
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
