/*
 * Fetches the user's orders on a background thread and lists them. onCreate starts GetOrderThread
 * and shows a non-cancelable loading dialog. The thread POSTs an auth code, turns each element of
 * the JSON array reply into a map of service type, name, order time and status in listOrderData,
 * and posts one of three codes to handler. The handler, on the UI thread, dismisses the dialog and
 * then either binds an OrderListAdapter or shows a toast.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brirolor.mrlife.ui.OrderListAdapter;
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
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderActivity extends Activity implements View.OnClickListener {

	private RelativeLayout btnBack;

	private ListView lvOrderList;
	private OrderListAdapter adapter;
	/**
	 * Codes passed from the worker to handler through sendMsg. Their numbering is independent of
	 * other activities, since each handler sees only its own messages.
	 */
	public final static int MSG_GET_ORDER_SUCCEED = 1;
	public final static int MSG_GET_ORDER_FAILED = 2;
	public final static int MSG_NO_ORDER = 3;

	/**
	 * Filled by the worker thread and read by the adapter on the UI thread after the success code
	 * is posted.
	 */
	private List<Map<String, Object>> listOrderData = new ArrayList<Map<String, Object>>();

	private final static int LOADING_DIALOG = 1;
	private ProgressDialog loadingDialog;

	public final static String ACTION_ORDER_STATUS_CHANGED = "Action_Order_Status_Changed";

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * Bound to the main looper because it is created during construction on the main thread, so
	 * list and toast work here is on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_ORDER_SUCCEED:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				adapter = new OrderListAdapter(MyOrderActivity.this,
						listOrderData);
				lvOrderList.setAdapter(adapter);
				break;

			case MSG_GET_ORDER_FAILED:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(MyOrderActivity.this,
						getString(R.string.get_order_failed), Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_NO_ORDER:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(MyOrderActivity.this,
						getString(R.string.no_order), Toast.LENGTH_LONG).show();
				break;
			}
			// The base handler is called after the switch for every code.
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order);

		btnBack = (RelativeLayout) findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		lvOrderList = (ListView) findViewById(R.id.lv_my_order);

		// The thread starts before the dialog is requested. Handler messages run only after
		// onCreate returns, and showDialog builds the dialog synchronously, so loadingDialog
		// exists by then.
		new GetOrderThread().start();
		showDialog(LOADING_DIALOG);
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
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG:
			dialog = buildLoadingDialog(MyOrderActivity.this);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Saves the dialog in loadingDialog for handler to dismiss. Both cancel paths are off, so the
	 * dialog stays up until a result code arrives.
	 */
	private Dialog buildLoadingDialog(MyOrderActivity activity) {
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(getString(R.string.getting_orders));
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	private class GetOrderThread extends Thread {

		public GetOrderThread() {

		}

		@Override
		public void run() {
			super.run();

			// 获取我的订单
			String urlStr = "http://www.lifeservice.example/api.ashx?ver=1&opt=getmysvr&name="
					+ URLEncoder.encode(Util.userAccount);
			// The code is derived from the operation string and the stored password, and is sent
			// as the Code form field.
			String strCode = Util.getAuthCode("getsvr", Util.userPwd, false);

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

				// Reads the body in 2048-byte chunks until end of stream, then decodes it as UTF-8
				// in one step.
				int len;
				byte[] buffer = new byte[2048];
				while ((len = is.read(buffer)) > 0) {
					bos.write(buffer, 0, len);
				}
				bos.flush();

				String result = bos.toString("UTF-8");
				bos.close();
				try {
					Map<String, Object> mapItem;
					JSONArray ordersArray = new JSONArray(result);

					// An empty array ends early with the no-orders message. The return still runs
					// the finally block, so the stream is closed and the client shut down.
					if (ordersArray.length() <= 0) {
						sendMsg(MSG_NO_ORDER);
						return;
					}

					JSONObject orderObject;

					// A missing CatId, SvrName, CTime or Status throws into the inner catch, so
					// one bad element turns the whole fetch into a failure.
					for (int i = 0; i < ordersArray.length(); i++) {
						mapItem = new HashMap<String, Object>();
						orderObject = ordersArray.getJSONObject(i);

						// 服务类型
						int serviceType = orderObject.getInt("CatId");
						mapItem.put("service-type", serviceType);
						// 名称
						String serviceName = orderObject.getString("SvrName");
						mapItem.put("service-name", serviceName);
						// 下单时间
						String orderTime = orderObject.getString("CTime");
						mapItem.put("order-time", orderTime);

						// 订单状态
						String orderStatus = orderObject.getString("Status");
						mapItem.put("order-status", orderStatus);
						listOrderData.add(mapItem);

					}
					// After a non-empty array, every iteration adds a map, so this branch normally
					// posts success.
					if (listOrderData.size() > 0) {
						sendMsg(MSG_GET_ORDER_SUCCEED);
					} else {
						sendMsg(MSG_NO_ORDER);
					}

				} catch (Exception e) {
					e.printStackTrace();
					sendMsg(MSG_GET_ORDER_FAILED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMsg(MSG_GET_ORDER_FAILED);
			} finally {
				// is is null when execute failed, so only a stream that was opened is closed. The
				// connection manager is shut down on every path.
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

}
