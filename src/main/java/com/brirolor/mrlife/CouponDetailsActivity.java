/*
 * Shows one coupon's details, taken from the extras of the launching Intent, and lets a logged-in
 * user claim that coupon. onCreate fills the views at once, then starts a background thread that
 * looks up the merchant by name. That thread stores the result in mapMerchantInfo and messages the
 * UI-thread handler, which loads the merchant thumbnail and from then on lets the merchant row
 * open MerchantInfoActivity. Claiming starts a second thread that posts to the server and reports
 * one of four outcomes through the same handler, which closes the loading dialog and shows a
 * toast.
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.mrlife.ui.ImageLoader2;
import com.brirolor.mrlife.ui.ImageLoader3;
import com.brirolor.mrlife.util.DownCouponThumbParam;
import com.brirolor.mrlife.util.DownMerchantThumbParam;
import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CouponDetailsActivity extends Activity implements View.OnClickListener{

	private RelativeLayout btnBack;
	private RelativeLayout rlMerchant;
	private TextView tvDetails;
	private ImageView imgMerchant;
	private TextView tvMerchantName;
	private ImageView imgCoupon;
	private TextView tvCouponId;
	private TextView tvValidDate;
	private TextView tvDiscountType;
	private TextView tvDiscountRate;
	private TextView tvMerchantAddress;
	private TextView tvMerchantPhone;
	private TextView tvUseMethod;
	private Button btnGetCoupon;
	
	/**
	 * Fetches the merchant thumbnail once the merchant lookup has returned a positive icon id.
	 */
	public ImageLoader2 imageLoaderMerchant;
	/**
	 * Fetches the coupon thumbnail when the Intent carries a positive "thumb-id".
	 */
	public ImageLoader3 imageLoader; 
	
	/**
	 * Written by GetMerchantInfoThread and read on the UI thread after
	 * MSG_GET_MERCHANT_INFO_SUCCEED arrives. It stays empty if the lookup fails, so "id" being
	 * present means the merchant info has loaded.
	 */
	private Map<String, Object> mapMerchantInfo = new HashMap<String, Object>();
	
	/**
	 * Values for Message.what, sent from the worker threads through sendMsg and dispatched in the
	 * handler below.
	 */
	public static final int MSG_GET_MERCHANT_INFO_SUCCEED = 0;
	public static final int MSG_GET_COUPON_SUCCEED = 1;
	public static final int MSG_GET_COUPON_FAILED = 2;
	public static final int MSG_COUPON_NO_MORE = 3;
	public static final int MSG_COUPON_CANNOT_GET_AGAIN = 4;

	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the UI
	 * thread and may touch views and dialogs that the worker threads must not.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_MERCHANT_INFO_SUCCEED:
				
				// The worker thread stored "thumb_id" as an Integer before sending this message,
				// so the unboxing here has a value to read.
				int thumbId = (Integer)mapMerchantInfo.get("thumb_id");
				if (thumbId > 0) {
					DownMerchantThumbParam param= new DownMerchantThumbParam();
					param.setMerchantID((Integer)mapMerchantInfo.get("id"));
					param.setThumbId(thumbId);
					imageLoaderMerchant.DisplayImage(imgMerchant,param);
				}
				break;
			case MSG_GET_COUPON_SUCCEED:
				// The claim outcomes below all close the loading dialog that onClick opened; only
				// success also closes this screen.
				if (loadingDialog!=null)
				{
					loadingDialog.dismiss();
				}
				Toast.makeText(CouponDetailsActivity.this, R.string.get_coupon_succeed, Toast.LENGTH_LONG).show();
				finish();
				break;
			case MSG_GET_COUPON_FAILED:
				if (loadingDialog!=null)
				{
					loadingDialog.dismiss();
				}
				Toast.makeText(CouponDetailsActivity.this, R.string.get_coupon_failed, Toast.LENGTH_LONG).show();
				break;
			case MSG_COUPON_NO_MORE:
				if (loadingDialog!=null)
				{
					loadingDialog.dismiss();
				}
				Toast.makeText(CouponDetailsActivity.this, R.string.coupon_no_more, Toast.LENGTH_LONG).show();
				break;
			case MSG_COUPON_CANNOT_GET_AGAIN:
				if (loadingDialog!=null)
				{
					loadingDialog.dismiss();
				}
				Toast.makeText(CouponDetailsActivity.this, R.string.coupon_cannot_get_again, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	/**
	 * Lets both worker threads hand a result code to the UI thread without touching views
	 * themselves.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what  = flag;
		handler.sendMessage(msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.coupon_detail);	
		
		imageLoaderMerchant = new ImageLoader2(this);
		imageLoader = new ImageLoader3(this);
		
		btnBack = (RelativeLayout)findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		
		rlMerchant = (RelativeLayout)findViewById(R.id.rlMerchant);
		rlMerchant.setOnClickListener(this);
		
		imgMerchant = (ImageView)findViewById(R.id.imgMerchant);
		tvMerchantName = (TextView)findViewById(R.id.tvMerchantName);
		imgCoupon = (ImageView)findViewById(R.id.imgCoupon);
		tvCouponId = (TextView)findViewById(R.id.tvCouponId);
		tvValidDate = (TextView)findViewById(R.id.tvValidDate);
		tvDiscountType = (TextView)findViewById(R.id.tvDiscountType);
		tvDiscountRate = (TextView)findViewById(R.id.tvDiscountRate);
		tvMerchantAddress = (TextView)findViewById(R.id.tvMerchantAddress);
		tvMerchantPhone = (TextView)findViewById(R.id.tvMerchantPhone);
		tvUseMethod = (TextView)findViewById(R.id.tvUseMethod);
		tvDetails = (TextView)findViewById(R.id.tvDetails);
		
		btnGetCoupon = (Button)findViewById(R.id.btnGetCoupon);
		btnGetCoupon.setOnClickListener(this);
		
		Intent intent = getIntent();
		
		// Defaults to true, so callers must pass false explicitly to hide the claim button.
		boolean bShowGetCouponBtn = intent.getBooleanExtra("showGetCouponBtn", true);
		if (!bShowGetCouponBtn) {
			btnGetCoupon.setVisibility(View.GONE);
		}
		
		tvMerchantName.setText(intent.getStringExtra("merchant-name"));
		tvCouponId.setText(String.valueOf(intent.getIntExtra("coupon-id", 0)));
		
		// The "start-time" and "end-time" extras are shown as year-month-day, and any text after
		// the date part is dropped by TimeToString.
		String startTime = TimeToString(intent.getStringExtra("start-time"));
		String endTime = TimeToString(intent.getStringExtra("end-time"));
		tvValidDate.setText(startTime + " " + getString(R.string.to) + " " + endTime);
		
		// With "Rate", a discount of 0 shows the free label and 8.5 shows "8.5" followed by the
		// discount suffix. Any other type is cash, so 5.0 shows " -5.0".
		if (intent.getStringExtra("discount-type").equals("Rate")) {
			tvDiscountType.setText(getString(R.string.rate_discount));
			
			double discount = intent.getDoubleExtra("discount", 0);
			if (discount == 0) {
				tvDiscountRate.setText(getString(R.string.free));
			}
			else {
				tvDiscountRate.setText(discount + getString(R.string.discount));
			}
		}
		else {
			tvDiscountType.setText(getString(R.string.cash_discount));
			tvDiscountRate.setText(" -"+intent.getDoubleExtra("discount", 0));
		}
		
		tvMerchantAddress.setText(intent.getStringExtra("merchant-address"));
		tvMerchantPhone.setText(intent.getStringExtra("merchant-phone"));
		tvUseMethod.setText(intent.getStringExtra("use-method"));
		tvDetails.setText(intent.getStringExtra("des"));
		
		

		// A positive thumb id downloads the coupon image; otherwise a bundled picture is chosen by
		// "service-type".
		int thumb_id = intent.getIntExtra("thumb-id", 0);
		
		if (thumb_id > 0){
			DownCouponThumbParam param= new DownCouponThumbParam();
			param.setCouponId(intent.getIntExtra("coupon-id", 0));
			param.setThumbId(thumb_id);
			
			imageLoader.DisplayImage(imgCoupon, param);
		}
		else{
			int type = intent.getIntExtra("service-type", -1);
			
			if (type == 1) {
				imgCoupon.setImageResource(R.drawable.coupon_home_furnishing);
			}
			else if (type == 2) {
				imgCoupon.setImageResource(R.drawable.coupon_house_keeping);
			}
			else if (type == 3) {
				imgCoupon.setImageResource(R.drawable.coupon_home_appliances);
			}
			else if (type == -1) {
				imgCoupon.setImageResource(R.drawable.coupon_building_material);
			}
			else {
				imgCoupon.setImageResource(R.drawable.coupon_default);
			}
		}
		
		// Starting the lookup last means every view is filled before the merchant result can
		// arrive through the handler.
		String merchantName = intent.getStringExtra("merchant-name");
		new GetMerchantInfoThread(merchantName).start();
	}
	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_rl:
			finish();
			break;
		case R.id.rlMerchant:
			// Until the merchant's info has loaded there is nothing to open.
			if (!mapMerchantInfo.containsKey("id"))
				break;
			Intent intent = new Intent(this, MerchantInfoActivity.class);
			
			// The values copied below are the ones GetMerchantInfoThread stored, passed under the
			// extra names MerchantInfoActivity is launched with here.
			int mid = (Integer)mapMerchantInfo.get("id");
			intent.putExtra("merchant-id", mid);		
			
			int thumb_id = (Integer)mapMerchantInfo.get("thumb_id");
			intent.putExtra("thumb_id", thumb_id);
			
			String image_id_array = (String)mapMerchantInfo.get("image-id-array");
			intent.putExtra("image-id-array", image_id_array);
			
			String merchantname = (String)mapMerchantInfo.get("merchant-name");
			intent.putExtra("merchant-name", merchantname);
			
			String merchantDesc = (String)mapMerchantInfo.get("merchant-desc");
			intent.putExtra("merchant-desc", merchantDesc);
			
			String merchantPhone = (String)mapMerchantInfo.get("merchant-phone");
			intent.putExtra("merchant-phone", merchantPhone);
			
			String merchantAddress = (String)mapMerchantInfo.get("merchant-address");
			intent.putExtra("merchant-address", merchantAddress);
			startActivity(intent);
			break;
		case R.id.btnGetCoupon:
			// Without a login the user is sent to LoginActivity, and the claim must be started
			// again afterwards.
			if (!Util.logined)
			{
				Toast.makeText(this, R.string.please_first_login, Toast.LENGTH_LONG).show();
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			} 
			else{
				//获取优惠券
				new GetCouponThread(this.getIntent().getIntExtra("coupon-id", 0)).start();
				// showDialog builds the dialog synchronously through onCreateDialog. Handler
				// messages run later on this same thread, so loadingDialog is set before any claim
				// result can dismiss it.
				showDialog(LOADING_DIALOG);	
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed(){
		// Runs the back button's handler, which calls finish(), before the default back handling.
		onClick(btnBack);
		super.onBackPressed();
	}
	

	/**
	 * The only dialog id that onCreateDialog builds; any other id yields null.
	 */
	private static final int LOADING_DIALOG = 1;
	private ProgressDialog loadingDialog;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOADING_DIALOG:
			dialog = buildLoadingDialog(CouponDetailsActivity.this);
			break;
		default:
			
			break;
		}
		return dialog;
	}
	
	
	/**
	 * Stores the dialog in loadingDialog so the handler can dismiss it. It is not cancelable, so
	 * only a claim-result message closes it.
	 */
	private Dialog buildLoadingDialog(CouponDetailsActivity activity) {
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	
	/**
	 * Claims coupon mCouponId for the logged-in account through a form-encoded POST and maps the
	 * JSON reply to a handler message.
	 */
	private class GetCouponThread extends Thread {
		private int mCouponId;

		public GetCouponThread(int cid) {
			mCouponId = cid;
		}

		@Override
		public void run() {
			super.run();

			String url = "http://www.coupon-api.example/api.ashx?ver=1&opt=addmypro&name=" + URLEncoder.encode(Util.userAccount) + "&id=" + mCouponId;
			// The auth code goes in the POST body as the "Code" field, while the account name and
			// coupon id travel in the query string.
			String authCode = Util.getAuthCode("addcoupon", Util.userPwd, false);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("Code", authCode));

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			InputStream is = null;
			try {

				HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
				post.setEntity(entity);

				HttpResponse res = client.execute(post);
				is = res.getEntity().getContent();

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] temp = new byte[2048];
				int len;
				// Collects the whole response body in 2048-byte chunks before decoding it as
				// UTF-8, so a reply split across reads is parsed as one string.
				while ((len = is.read(temp)) > 0) {
					out.write(temp, 0, len);
				}
				out.flush();
				String strCouponCode = out.toString("UTF-8");

				out.close();

				// An empty body, JSON without an integer "Code", or any code other than 200, 304
				// or 404 are all reported as a plain failure.
				if (strCouponCode != null && strCouponCode.length() > 0) {
					try {
						JSONObject mResponseObject = new JSONObject(strCouponCode);
						int code = mResponseObject.getInt("Code");
						if (code == 200) {
							sendMsg(MSG_GET_COUPON_SUCCEED);
						}
						else if (code == 304) {
							sendMsg(MSG_COUPON_CANNOT_GET_AGAIN);
						}
						else if (code == 404) {
							sendMsg(MSG_COUPON_NO_MORE);
						}
						else {
							sendMsg(MSG_GET_COUPON_FAILED);
						}
					}
				    catch (Exception e) {
				    	sendMsg(MSG_GET_COUPON_FAILED);
				    }					
					
				} else {
					sendMsg(MSG_GET_COUPON_FAILED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMsg(MSG_GET_COUPON_FAILED);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Runs whether or not the request succeeded, releasing the connections this
				// thread's own client opened.
				client.getConnectionManager().shutdown();
			}

		}
	}
	
	/**
	 * Looks up a merchant by name with a GET request and fills mapMerchantInfo from the JSON
	 * reply.
	 */
	private class GetMerchantInfoThread extends Thread{
		private String mMerchantName;
		
		public GetMerchantInfoThread(String name){
			mMerchantName = name;
		}
		
		@Override
		public void run() {
			super.run();			
			
			String url = "http://www.coupon-api.example/api.ashx?ver=1&opt=getbusiness&name=" + URLEncoder.encode(mMerchantName);
			InputStream is = null;  
					
			
			try {
				URL mUrl = null;  
					
				try {
					mUrl = new URL(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				
				HttpURLConnection mURLConnection = (HttpURLConnection) mUrl.openConnection();  
				mURLConnection.setRequestMethod("GET");  
				// Limits only connecting, to 60 000 ms; reading the reply has no timeout set here.
				mURLConnection.setConnectTimeout(60*1000); 
					
				is = mURLConnection.getInputStream();  
				
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
			    byte[] temp=new byte[2048];
			    int len;
			    while((len=is.read(temp))>0){
			    	out.write(temp, 0, len);
			    }
			    out.flush();
			    String strResult = out.toString("UTF-8");
			    
			    out.close();
			    
				// A JSON error here is swallowed without a message, so the merchant row stays
				// inert and no thumbnail loads.
				if(strResult!=null && strResult.length()>0){
					 try
					 {
					    JSONObject resInfoObject = new JSONObject(strResult);
					    
					    // "Id" and "Icon" are read with getInt, so a reply missing either skips
					    // every put after it and the success message.
					    mapMerchantInfo.put("id", resInfoObject.getInt("Id"));  //Integer
						mapMerchantInfo.put("thumb_id", resInfoObject.getInt("Icon"));  //Integer
						mapMerchantInfo.put("image-id-array",  Util.jsonString(resInfoObject, "Imgs"));
						mapMerchantInfo.put("merchant-name", Util.jsonString(resInfoObject, "Name"));
						mapMerchantInfo.put("merchant-desc", Util.jsonString(resInfoObject, "Desc"));
						mapMerchantInfo.put("merchant-phone", Util.jsonString(resInfoObject, "Phone"));
						mapMerchantInfo.put("merchant-address", Util.jsonString(resInfoObject, "Addr"));						
						
						// Sent only after every map entry is written, so the handler and onClick
						// see a complete map.
						sendMsg(MSG_GET_MERCHANT_INFO_SUCCEED);
					 }
					 catch (Exception e) {	
		             }					
				}
			}
		     
		     catch (Exception e) {
		        e.printStackTrace();
				    
		    }finally{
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
	 * Parses the leading yyyy-MM-dd part of str and prints it back without leading zeros, so a
	 * month of 05 and a day of 07 come out as 5 and 7. Unparseable text is returned unchanged.
	 */
	public String TimeToString(String str) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		TimeZone mtz = TimeZone.getTimeZone("GMT ");
		formatter.setTimeZone(mtz);
		Date date = null;
		try 
		{
			date = formatter.parse(str);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		if (date == null)
			return str;
		// Date.getYear counts from 1900 and getMonth from 0, hence the two offsets.
		return (1900 + date.getYear()) + "-" + (date.getMonth() + 1) + "-" + date.getDate();
	 }
	
}
