/*
 * Shows the installed version name, then checks the server on a background thread for a newer
 * release. The server answers with a JSON record holding Version, Description and Link.
 * CheckVersionThread compares Version with currentVersion through isNewer and stores the new
 * release's fields in the activity. It then posts one of three message codes through sendMsg, and
 * the Handler, which runs on the main thread, updates the text views and the update button from
 * them. The button stays hidden unless a newer version arrives, and tapping it opens newLink
 * through an ACTION_VIEW intent.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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

import org.json.JSONObject;

/**
 * Shows the installed version, asks the server for the latest one and offers its download link
 * when it is newer.
 */
public class CheckUpdateActivity extends Activity implements OnClickListener {

	/**
	 * Values of Message.what that the worker thread sends and handleMessage switches on.
	 */
	public static final int MSG_NO_UPDATE = 1;
	public static final int MSG_NEW_VERSION = 2;
	public static final int MSG_CHECK_FAILED = 3;

	private RelativeLayout btnBack;
	private TextView tvVersion;
	private TextView tvDescription;
	private View btnUpdate;

	private String currentVersion;
	private String newVersion;
	private String newDescription;
	private String newLink;

	/**
	 * The worker assigns newDescription, newLink and newVersion before it sends MSG_NEW_VERSION,
	 * so the case below reads fields that are already set.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NO_UPDATE:
				tvDescription.setText(R.string.no_update);
				btnUpdate.setVisibility(View.GONE);
				break;
			case MSG_NEW_VERSION:
				// Replaces the installed version shown by onCreate with the label and the server's
				// version.
				tvVersion.setText(getString(R.string.update_version) + " " + newVersion);
				tvDescription.setText(getString(R.string.update_desc) + " " + newDescription);
				btnUpdate.setVisibility(View.VISIBLE);
				break;
			case MSG_CHECK_FAILED:
				tvDescription.setText(R.string.check_update_failed);
				btnUpdate.setVisibility(View.GONE);
				Toast.makeText(CheckUpdateActivity.this, R.string.check_update_failed, Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Called from the worker thread; the message is handled later on the thread that owns the
	 * handler, which is the only place views are touched.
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
		setContentView(R.layout.check_update);

		btnBack = (RelativeLayout) findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);

		// Must be set before the thread starts below, because the thread compares the server's
		// version against this field.
		currentVersion = getVersion();
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvVersion.setText(currentVersion);

		tvDescription = (TextView) findViewById(R.id.tvDescription);

		btnUpdate = findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(this);
		// Hidden until a newer version is reported, so it cannot be tapped while newLink is still
		// null.
		btnUpdate.setVisibility(View.GONE);

		// Each onCreate starts exactly one check, and its result comes back through the handler.
		new CheckVersionThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_rl:
			finish();
			break;
		case R.id.btnUpdate:
			// newLink stays null until a newer version is found, so a tap before that does
			// nothing.
			if (newLink != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newLink));
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Reads versionName of this app's own package and returns "" if the lookup throws; versionName
	 * itself can be null, which isNewer treats as an empty version.
	 */
	public String getVersion() {
		String version = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * True when the dot-separated version a is greater than b; missing or non-numeric parts
	 * count as 0.
	 */
	private static boolean isNewer(String a, String b) {
		// Compares part by part as integers, padding the shorter side with 0. For "1.10" against
		// "1.9", i=0 gives 1 and 1, then i=1 gives 10 > 9, so the result is true. For "1.2"
		// against "1.2.0", every part is equal (the third is 0 on both sides), so the result is
		// false. A null b becomes "", whose single empty part counts as 0.
		String[] pa = a.split("\\.");
		String[] pb = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int na = i < pa.length ? toInt(pa[i]) : 0;
			int nb = i < pb.length ? toInt(pb[i]) : 0;
			if (na != nb) {
				return na > nb;
			}
		}
		return false;
	}

	/**
	 * Trims before parsing, so " 3" gives 3; an empty or non-numeric part such as "2b" gives 0 and
	 * never throws.
	 */
	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private class CheckVersionThread extends Thread {

		@Override
		public void run() {
			super.run();

			// The platform string from Util.getPlatform is the last query parameter.
			String urlStr = "http://www.service.example/api.ashx?ver=1&opt=getversion&plat=" + Util.getPlatform();
			URL url = null;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			InputStream is = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// The 60-second limit applies to opening the connection.
				conn.setConnectTimeout(60 * 1000);
				is = conn.getInputStream();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len = 0;
				// Collects the body in 2048-byte chunks until the stream reports its end.
				while ((len = is.read(buffer)) > 0) {
					bos.write(buffer, 0, len);
				}
				bos.flush();
				// Decodes only after every byte has been gathered, so a multi-byte UTF-8 character
				// split across two reads is still decoded correctly.
				String result = bos.toString("UTF-8");
				bos.close();

				JSONObject json = new JSONObject(result);
				// getString throws when a field is missing, which ends in MSG_CHECK_FAILED.
				String version = json.getString("Version");
				// Only a strictly newer server version counts; an equal or older one reports no
				// update.
				if (isNewer(version, currentVersion)) {
					newDescription = json.getString("Description");
					newLink = json.getString("Link");
					newVersion = version;
					sendMsg(MSG_NEW_VERSION);
				} else {
					sendMsg(MSG_NO_UPDATE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMsg(MSG_CHECK_FAILED);
			} finally {
				// The input stream is closed whether the request succeeded or failed.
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
