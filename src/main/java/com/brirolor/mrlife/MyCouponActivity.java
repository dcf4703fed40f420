/*
 * Loads the signed-in user's coupons from a remote API on a background thread, shows them in a
 * list, and opens a detail screen for a tapped entry. onCreate shows a non-cancelable progress
 * dialog and starts GetMyCouponThread. That thread POSTs an auth code, parses the JSON array reply
 * into maps in listCouponsData, and posts one of three message codes to handler. The handler runs
 * on the UI thread, dismisses the dialog, and either binds the list or hides it with a toast.
 * onItemClick reads back the same map keys the thread wrote and forwards them as Intent extras, so
 * key names and value types must stay in step between the two.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brirolor.mrlife.ui.CouponsListAdapter;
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
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyCouponActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private SharedPreferences sp;
	private RelativeLayout btnBack;
	private LocationManager lm;
	private double latitude;
	private double longitude;
	private String provider = LocationManager.NETWORK_PROVIDER;
	private Timer timerLocation = new Timer();
	private ListView lvCoupons;
	CouponsListAdapter adapter;

	/**
	 * Shared between threads: the worker fills it, and the UI-thread adapter reads it. It is
	 * handed to an adapter only after the worker has finished filling it and posted the success
	 * code.
	 */
	private List<Map<String, Object>> listCouponsData = new ArrayList<Map<String, Object>>();

	private ProgressDialog loadingDialog;
	/**
	 * Id passed to showDialog, which onCreateDialog maps to the progress dialog; it only needs to
	 * be distinct among this activity's dialog ids.
	 */
	private final static int LOADING_DIALOG = 2;
	private DBHelper dbHelper;

	/**
	 * Codes posted by the worker thread through sendMsg and switched on in handler.
	 */
	public final static int MSG_GET_COUPONS_SUCCEED = 1;
	public final static int MSG_NO_COUPONS = 2;
	public final static int MSG_GET_COUPONS_FAILED = 3;

	/**
	 * Builds a message carrying only the code and queues it on handler. The UI work then happens
	 * on the main thread rather than on the worker that calls this.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * binds to the main looper and handleMessage may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_COUPONS_SUCCEED:
				// loadingDialog is set only once onCreateDialog has built it, hence the null check
				// in every branch.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// A fresh adapter is built over the same list instance each time success is
				// reported.
				adapter = new CouponsListAdapter(MyCouponActivity.this,
						listCouponsData);
				lvCoupons.setAdapter(adapter);
				lvCoupons.setVisibility(View.VISIBLE);
				break;

			case MSG_NO_COUPONS:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(MyCouponActivity.this, R.string.no_coupons,
						Toast.LENGTH_LONG).show();
				lvCoupons.setVisibility(View.GONE);
				break;

			case MSG_GET_COUPONS_FAILED:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(MyCouponActivity.this, R.string.get_coupons_failed,
						Toast.LENGTH_LONG).show();
				lvCoupons.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_coupon);
		sp = getSharedPreferences("config", MODE_PRIVATE);
		dbHelper = DBHelper.getInstance(this);
		btnBack = (RelativeLayout) findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		lvCoupons = (ListView) findViewById(R.id.lvCoupons);
		lvCoupons.setOnItemClickListener(this);

		// Shown before the thread starts. onCreateDialog runs synchronously inside showDialog, so
		// loadingDialog already exists when any message is handled.
		showDialog(LOADING_DIALOG);
		new GetMyCouponThread().start();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_rl:
			this.finish();
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Sends back presses through the back button's click handler, which calls finish, before
		// the default back handling runs.
		this.onClick(btnBack);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops its background thread along with the activity.
		timerLocation.cancel();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG:
			dialog = buildLoadingDialog(MyCouponActivity.this);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Keeps the dialog in loadingDialog so handler can dismiss it. It cannot be cancelled by touch
	 * or back, so it stays up until a result message arrives.
	 */
	private Dialog buildLoadingDialog(MyCouponActivity activity) {
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	private class GetMyCouponThread extends Thread {

		public GetMyCouponThread() {

		}

		@Override
		public void run() {
			super.run();

			// 获取我的优惠券
			String urlStr = "http://www.lifeservice.example/api.ashx?ver=1&opt=getmypro&name="
					+ URLEncoder.encode(Util.userAccount) + "&status=0&svrid=";
			// The auth code is derived from the operation name and the stored password, and is
			// sent as the form field Code rather than in the query string.
			String strCode = Util.getAuthCode("getmypro", Util.userPwd, false);

			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("Code", strCode));

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(urlStr);
			InputStream is = null;

			try {
				HttpEntity entity = new UrlEncodedFormEntity(list);
				post.setEntity(entity);
				is = client.execute(post).getEntity().getContent();

				// 读取返回的内容
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// Copies the body in 2048-byte chunks until read signals end of stream. Decoding
				// the whole buffer as UTF-8 only afterwards keeps multibyte characters that
				// straddle a chunk boundary intact.
				int len;
				byte[] buffer = new byte[2048];
				while ((len = is.read(buffer)) > 0) {
					bos.write(buffer, 0, len);
				}
				bos.flush();

				String result = bos.toString("UTF-8");
				bos.close();

				// 解析优惠券列表
				listCouponsData.clear();
				JSONArray couponArray;
				try {
					couponArray = new JSONArray(result);

					Map<String, Object> mapItem;
					JSONObject couponObject;
					// Each array element becomes one map. getInt or getDouble on a missing or
					// non-numeric field throws into the inner catch, which reports failure for the
					// whole list even if earlier items parsed.
					for (int i = 0; i < couponArray.length(); i++) {
						mapItem = new HashMap<String, Object>();

						couponObject = couponArray.getJSONObject(i);
						mapItem.put("coupon-id",
								couponObject.getInt("CouponId"));
						// SvrId is optional. When present it is translated through
						// dbHelper.getServiceType; when absent, -1 is stored instead.
						if (couponObject.has("SvrId")) {
							int serviceId = couponObject.getInt("SvrId");
							mapItem.put("service-type",
									dbHelper.getServiceType(serviceId));
						} else {
							mapItem.put("service-type", -1);
						}
						mapItem.put("thumb-id", couponObject.getInt("ImgId"));
						mapItem.put("title", Util.jsonString(couponObject, "Name"));
						mapItem.put("start-time",
								Util.jsonString(couponObject, "StartTime"));
						mapItem.put("end-time", Util.jsonString(couponObject, "EndTime"));
						mapItem.put("discount-type",
								Util.jsonString(couponObject, "DiscountType"));
						mapItem.put("discount",
								couponObject.getDouble("Discount"));
						mapItem.put("use-method", Util.jsonString(couponObject, "UseMethod"));
						mapItem.put("des", Util.jsonString(couponObject, "Description"));
						mapItem.put("merchant-name",
								Util.jsonString(couponObject, "CorpName"));
						mapItem.put("merchant-address",
								Util.jsonString(couponObject, "CorpAddr"));
						mapItem.put("merchant-phone",
								Util.jsonString(couponObject, "CorpPhone"));

						listCouponsData.add(mapItem);
					}

					// A reply of [] parses to zero items and gives the no-coupons message. A reply
					// that is not a JSON array fails in the constructor above and gives the
					// failure message.
					if (listCouponsData.size() > 0) {
						sendMsg(MSG_GET_COUPONS_SUCCEED);
					} else {
						sendMsg(MSG_NO_COUPONS);
					}

				} catch (Exception e) {
					// Parse errors report failure without printing a stack trace; network and read
					// errors reach the outer catch.
					sendMsg(MSG_GET_COUPONS_FAILED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				sendMsg(MSG_GET_COUPONS_FAILED);
			} finally {
				// is stays null when execute throws, so only an opened stream is closed. The
				// connection manager is shut down on every path, including failures.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				client.getConnectionManager().shutdown();
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Unchecked cast: the item is expected to be one of the maps the worker built.
		Map<String, Object> mapItem = (Map<String, Object>) parent
				.getItemAtPosition(position);
		if (null != mapItem) {
			// 找到选中的优惠券，显示详细信息
			Intent it = new Intent(MyCouponActivity.this,
					CouponDetailsActivity.class);
			// 不需要显示领取按钮
			it.putExtra("showGetCouponBtn", false);

			// The casts must match what the worker stored. The ids are Integers autoboxed from
			// getInt, and discount is a Double from getDouble. service-type must be an Integer
			// both from getServiceType and from the -1 fallback, or this throws
			// ClassCastException.
			it.putExtra("coupon-id", (Integer) mapItem.get("coupon-id"));
			it.putExtra("service-type", (Integer) mapItem.get("service-type"));
			it.putExtra("thumb-id", (Integer) mapItem.get("thumb-id"));
			it.putExtra("start-time", (String) mapItem.get("start-time"));
			it.putExtra("end-time", (String) mapItem.get("end-time"));
			it.putExtra("discount-type", (String) mapItem.get("discount-type"));
			it.putExtra("discount", (Double) mapItem.get("discount"));
			it.putExtra("use-method", (String) mapItem.get("use-method"));
			it.putExtra("des", (String) mapItem.get("des"));
			it.putExtra("merchant-name", (String) mapItem.get("merchant-name"));
			it.putExtra("merchant-address",
					(String) mapItem.get("merchant-address"));
			it.putExtra("merchant-phone",
					(String) mapItem.get("merchant-phone"));

			startActivity(it);
		}
	}
}
