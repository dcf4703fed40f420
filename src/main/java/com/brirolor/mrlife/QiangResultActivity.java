/*
 * Shows the outcome of a coupon grab passed in the launching intent and, on success, fetches that
 * coupon's full details on a background thread so the user can open them. onCreate picks the
 * background by the result and starts GetCouponThread only on success. The thread fills
 * mapCouponInfo, or leaves it null on failure, and then always posts MSG_GET_COUPON_INFO_DONE. The
 * handler and the view button's listener share bGetCouponInfoDone and bViewCouponBtnClicked, and
 * whichever runs second opens CouponDetailsActivity. A tap that comes before the data arrives
 * shows a loading dialog, which the handler dismisses.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.mrlife.util.DBHelper;
import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class QiangResultActivity extends Activity {

	private DBHelper dbHelper;

	private RelativeLayout rlBg;
	private TextView tvCouponName;
	private Button btnBack;
	private Button btnView;

	private static final int LOADING_DIALOG = 1;
	private ProgressDialog loadingDialog;

	public final static int MSG_GET_COUPON_INFO_DONE = 1;

	/**
	 * Null both before the fetch ends and after a failed fetch or parse; bGetCouponInfoDone tells
	 * these two cases apart.
	 */
	private Map<String, Object> mapCouponInfo = null;
	private boolean bGetCouponInfoDone = false;
	/**
	 * Remembers a tap made while the fetch is still running, so the handler can open the details
	 * once the data arrives.
	 */
	private boolean bViewCouponBtnClicked = false;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views and start activities even though the worker thread sends the message.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_COUPON_INFO_DONE:
				// Set before the tap check, so any later tap takes the direct path in btnView's
				// listener instead of waiting again.
				bGetCouponInfoDone = true;
				
				// 判断是否处于查看优惠券的等待状态
				if(loadingDialog != null) {
					loadingDialog.dismiss();
				}
				
				// If the fetch failed while the user waited, the dialog closes and nothing opens.
				if(bViewCouponBtnClicked && mapCouponInfo != null) {
					Intent it = new Intent(QiangResultActivity.this,
							CouponDetailsActivity.class);
					// The casts must match the types GetCouponThread stores; for example,
					// "discount" is a Double because it comes from getDouble. "title" is stored in
					// the map but never passed on.
					it.putExtra("showGetCouponBtn", false);
					it.putExtra("coupon-id",
							(Integer)mapCouponInfo.get("coupon-id"));
					
					it.putExtra("service-type",
							(Integer)mapCouponInfo
							.get("service-type"));
					
					it.putExtra("thumb-id",
							(Integer)mapCouponInfo.get("thumb-id"));
					
					it.putExtra("start-time",
							(String)mapCouponInfo.get("start-time"));
					it.putExtra("end-time",
							(String)mapCouponInfo.get("end-time"));
					it.putExtra("discount-type",
							(String)mapCouponInfo.get("discount-type"));
					it.putExtra("discount",
							(Double)mapCouponInfo.get("discount"));
					it.putExtra("use-method",
							(String)mapCouponInfo.get("use-method"));
					it.putExtra("des",
							(String)mapCouponInfo.get("des"));
					
					it.putExtra("merchant-name",
							(String)mapCouponInfo.get("merchant-name"));
					it.putExtra("merchant-address",
							(String)mapCouponInfo.get("merchant-address"));
					it.putExtra("merchant-phone",
							(String)mapCouponInfo.get("merchant-phone"));

					QiangResultActivity.this.startActivity(it);
					// Finishing removes this result screen, so going back from the details skips
					// it.
					QiangResultActivity.this.finish();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Lets the worker thread hand control back to the main thread through the handler's queue.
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
		setContentView(R.layout.qiang_result);
		
		dbHelper = DBHelper.getInstance(this);

		Intent it = this.getIntent();
		// A missing "result" extra is handled as a failed grab.
		int result = it.getIntExtra("result", MainActivity.QIANG_FAILED);
		
		rlBg = (RelativeLayout) findViewById(R.id.rl_bg);
		tvCouponName = (TextView) findViewById(R.id.tvCouponName);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnView = (Button) findViewById(R.id.btnView);
		btnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bViewCouponBtnClicked = true;
				
				// 判断mapCouponInfo的内容
				if(bGetCouponInfoDone) {
					if(mapCouponInfo != null) {
						Intent it = new Intent(QiangResultActivity.this,
								CouponDetailsActivity.class);
						it.putExtra("showGetCouponBtn", false);
						it.putExtra("coupon-id",
								(Integer)mapCouponInfo.get("coupon-id"));
						
						it.putExtra("service-type",
								(Integer)mapCouponInfo
								.get("service-type"));
						
						it.putExtra("thumb-id",
								(Integer)mapCouponInfo.get("thumb-id"));
						
						it.putExtra("start-time",
								(String)mapCouponInfo.get("start-time"));
						it.putExtra("end-time",
								(String)mapCouponInfo.get("end-time"));
						it.putExtra("discount-type",
								(String)mapCouponInfo.get("discount-type"));
						it.putExtra("discount",
								(Double)mapCouponInfo.get("discount"));
						it.putExtra("use-method",
								(String)mapCouponInfo.get("use-method"));
						it.putExtra("des",
								(String)mapCouponInfo.get("des"));
						
						it.putExtra("merchant-name",
								(String)mapCouponInfo.get("merchant-name"));
						it.putExtra("merchant-address",
								(String)mapCouponInfo.get("merchant-address"));
						it.putExtra("merchant-phone",
								(String)mapCouponInfo.get("merchant-phone"));

						QiangResultActivity.this.startActivity(it);
						QiangResultActivity.this.finish();
					}
					else {
						Toast.makeText(QiangResultActivity.this,
								R.string.view_coupon_failed,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					// showDialog builds the dialog through onCreateDialog only the first time and
					// reuses it after that.
					showDialog(LOADING_DIALOG);
				}
			}
		});

		switch (result) {
		case MainActivity.QIANG_FAILED:
			rlBg.setBackgroundResource(R.drawable.qiang_failed);
			// There is no coupon to show, so the button is hidden and no fetch is started.
			btnView.setVisibility(View.GONE);
			break;
			
		case MainActivity.QIANG_SUCCEED: // 抢券成功，获取优惠券中的信息内容
			rlBg.setBackgroundResource(R.drawable.qiang_succeed);
			
			String couponName = it.getStringExtra("name");
			tvCouponName.setText(couponName);
			
			// Defaults to -1 when there is no "id" extra, and that value is still sent to the
			// server unchanged.
			int couponid = it.getIntExtra("id", -1);
			new GetCouponThread(couponid).start();
			
			break;
			
		case MainActivity.QIANG_CANNOT_DO:
			rlBg.setBackgroundResource(R.drawable.qiang_cannot_do);
			btnView.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		
		switch(id) {
		case LOADING_DIALOG:
			dialog = buildLoadingDialog(QiangResultActivity.this);
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}

	private Dialog buildLoadingDialog(QiangResultActivity activity) {
		// Kept in a field so the handler can dismiss it when the fetch finishes.
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(QiangResultActivity.this
				.getString(R.string.loading));
		loadingDialog.setCanceledOnTouchOutside(false);
		// Both are off so the user cannot close the wait; only the handler's dismiss ends it.
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}
	
	private class GetCouponThread extends Thread {	
		private int couponId;
		
		public GetCouponThread(int cid) {
			couponId = cid;
		}

		@Override
		public void run() {
			super.run();
			
			InputStream is = null;
			
			// The account name is URL-encoded for the query string, and couponId is appended as a
			// decimal number.
			String urlStr = "http://www.api-host.example/api.ashx?ver=1&opt=" +
					"getthemypro&name=" +
					URLEncoder.encode(Util.userAccount) + "&id=" + couponId;
				
			// The auth code travels in the POST body as the form field "Code", not in the URL.
			String strCode = Util.getAuthCode("getthemypro",
				Util.userPwd, false);
												
			List<NameValuePair> list = new ArrayList<NameValuePair> ();
			list.add(new BasicNameValuePair("Code", strCode));
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(urlStr);
			
			try {
				HttpEntity entity = new UrlEncodedFormEntity(list);
				post.setEntity(entity);
				HttpResponse httpResponse = client.execute(post);
				
				HttpEntity reh = httpResponse.getEntity();
				is = reh.getContent();
				byte[] buffer = new byte[2048];
				int n = 0;
		        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        // Reads in 2048-byte chunks and collects the whole body before decoding it as
		        // UTF-8, so a multi-byte character split across two chunks still decodes
		        // correctly.
		        while ((n = is.read(buffer)) > 0) {
		            bos.write(buffer, 0, n);
		        }
				bos.flush();
				String responseString = bos.toString("UTF-8");
				bos.close();
				
				try {
					// 解析，获取优惠券信息
					JSONObject couponObject = new JSONObject(responseString);
					
					// CouponId, ImgId and Discount are required, because getInt and getDouble
					// throw when they are missing, and that sends control to the catch below.
					// SvrId is optional and falls back to -1.
					int couponid = couponObject.getInt("CouponId");
					mapCouponInfo = new HashMap<String, Object> ();
					mapCouponInfo.put("coupon-id", couponid);
					
					if(couponObject.has("SvrId")) {
						int serviceId = couponObject.getInt("SvrId");
						// The server's service id is turned into a local service type through
						// dbHelper.
						mapCouponInfo.put("service-type",
								dbHelper.getServiceType(serviceId));
					}
					else {
						mapCouponInfo.put("service-type", -1);
					}
					
					mapCouponInfo.put("thumb-id",
							couponObject.getInt("ImgId"));
					
					mapCouponInfo.put("title",
							Util.jsonString(couponObject, "Name"));
					
					mapCouponInfo.put("start-time",
							Util.jsonString(couponObject, "StartTime"));
					mapCouponInfo.put("end-time",
							Util.jsonString(couponObject, "EndTime"));
					mapCouponInfo.put("discount-type",
							Util.jsonString(couponObject, "DiscountType"));
					mapCouponInfo.put("discount",
							couponObject.getDouble("Discount"));
					mapCouponInfo.put("use-method",
							Util.jsonString(couponObject, "UseMethod"));
					mapCouponInfo.put("des",
							Util.jsonString(couponObject, "Description"));
					
					mapCouponInfo.put("merchant-name",
							Util.jsonString(couponObject, "CorpName"));
					mapCouponInfo.put("merchant-address",
							Util.jsonString(couponObject, "CorpAddr"));
					mapCouponInfo.put("merchant-phone",
							Util.jsonString(couponObject, "CorpPhone"));
					
				} catch (Exception e) {
					e.printStackTrace();
					// A partly filled map would crash when the details are opened
					mapCouponInfo = null;
				}
				
			} catch (Exception ex) {
				// A network or read error leaves mapCouponInfo at null, so the button later shows
				// the failure toast.
				ex.printStackTrace();
			}
			finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Each fetch creates its own client, so its connections are released here whether
				// or not the request succeeded.
				client.getConnectionManager().shutdown();
			}
			
			// Sent outside the try, so the handler hears back even after a failure; without this
			// message the non-cancelable wait dialog would never close.
			sendMsg(MSG_GET_COUPON_INFO_DONE);
		}
	}
}
