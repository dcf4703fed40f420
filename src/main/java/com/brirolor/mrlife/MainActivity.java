/*
 * Runs the app's main screen: three tab pages (home, discovery, my) that can be reached from the
 * bottom tab bar or by swiping, an ad banner that rotates on its own, and a "qiang" request. Two
 * background threads do the network work. They pass results to the UI thread only through sendMsg
 * and the handler, and the handler makes every view change. LoadAdsThread fills listAllAds and
 * posts MSG_SHOW_AD; QiangThread fills mapQiangResult and posts a finished or failed message.
 * Login state comes from Util.logined and is kept in step with the login and logout buttons by
 * activity results, the ACTION_LOGINED broadcast and Logout. onCreate starts AndaSvr, registers
 * the receiver and starts the ad thread, and onDestroy undoes each of these.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.mrlife.service.AndaSvr;
import com.brirolor.mrlife.ui.DisplayUtil;
import com.brirolor.mrlife.ui.ImageLoader4;
import com.brirolor.mrlife.util.DBHelper;
import com.brirolor.mrlife.util.DownAdThumbParam;
import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnClickListener, OnItemClickListener {
	/**
	 * Handler message codes: MSG_SWITCH_AD comes from the ad timer, MSG_SHOW_AD from
	 * LoadAdsThread, and the last two from QiangThread.
	 */
	public static final int MSG_SWITCH_AD = 0;
	public static final int MSG_SHOW_AD = 1;
	public static final int MSG_QIANG_FINISHED = 2;
	public static final int MSG_QIANG_FAILED_UNKNOWN_REASON = 3;
	
	/**
	 * Outcome codes stored under "result" in mapQiangResult and passed on to QiangResultActivity;
	 * QiangThread maps server codes 200, 404 and 403 onto them.
	 */
	public static final int QIANG_SUCCEED = 0;
	public static final int QIANG_FAILED = 1;
	public static final int QIANG_CANNOT_DO = 2;
	
	private ImageLoader4 imageLoader;
	private ImageView btnLogin;
	private RelativeLayout rlHome, rlDiscovery, rlMy;
	private ImageView imgHome, imgDiscovery, imgMy;
	private TextView tvHome, tvNotification, tvMy;
	private TextView tvTitle;
	private ViewPager mTabPager;
	private ViewPager mViewPagerAd;
	private LinearLayout llAdGuideDot;
	private RelativeLayout rlAd;
	private LinearLayout llHomeFurnishing, llHouseKeeping, llHomeAppliances, llBuildingMaterial;
	private ImageView imgQiang;
	private RelativeLayout rlCoupons, rlMerchants;
	private Button btnLogout;
	private RelativeLayout rlMyAccount, rlMyContact, rlMyOrder, rlMyCoupon, rlCheckUpdate;
	private TextView tvNickName;
	private TextView tvVersion;
	
	/**
	 * Time of the last back press in milliseconds; together with TIME_DIFF (2000 ms) it decides
	 * whether a back press exits or only shows the toast.
	 */
	private long mLastBackTime = 0;
	private long TIME_DIFF = 2000;

	/**
	 * Index of the ad dot currently drawn as selected. It is reset to 0 whenever the dots are
	 * rebuilt, so onPageSelected always unhighlights a child that exists.
	 */
	private int oldItem = 0;
	/**
	 * Cancelled and replaced by a new Timer on each MSG_SHOW_AD, because a cancelled Timer cannot
	 * schedule tasks again.
	 */
	private Timer timerAdSwitch=new Timer();

	/**
	 * One map per ad with keys ad_id, thumb_id, title and link. LoadAdsThread reassigns the whole
	 * reference rather than only filling it; the handler reads it for dots, pages, wrap-around and
	 * clicks.
	 */
	private List<Map<String, Object>> listAllAds = new ArrayList<Map<String, Object>>();

	/**
	 * The "getAdDone" flag in the "config" preferences is polled by LoadAdsThread and set back to
	 * false through editor once it has been seen.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	private DBHelper dbHelper;
	
	/**
	 * Assigned only in buildLoadingDialog, so it is null until the loading dialog is first shown;
	 * the handler checks for null before dismissing it.
	 */
	private ProgressDialog loadingDialog;
	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int LOGOUT_CONFIRM_DIALOG = 1;
	private static final int LOADING_DIALOG = 2;

	/**
	 * A fresh map is written by each QiangThread run and read by the handler when
	 * MSG_QIANG_FINISHED arrives.
	 */
	private Map<String, Object> mapQiangResult;
	
	/**
	 * Request codes for LoginActivity; onActivityResult updates the views differently for each
	 * one.
	 */
	public static int RC_LOGIN_BY_BUTTON = 1;
	public static int RC_LOGIN_BY_ACCOUNT_LAYOUT = 2;
	public static int RC_CHECK_ACCOUNT_INFO = 3;
	
	/**
	 * Action that mBroadcastReceiver is registered for; receiving it switches the buttons to their
	 * logged-in state.
	 */
	public static String ACTION_LOGINED = "Action logined";
	public static String ACTION_GET_ACCOUNT_INFO = "Get account info finished";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android refuses window features once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// editor is also used from LoadAdsThread to clear the getAdDone flag.
		sp = getSharedPreferences("config", MODE_PRIVATE);
		editor = sp.edit();
		
		dbHelper = DBHelper.getInstance(this);
		
		imageLoader = new ImageLoader4(this);

		//registerReceiver
		IntentFilter myIntentFilter = new IntentFilter();
		// The receiver registered here is unregistered in onDestroy; the two calls must stay
		// paired.
		myIntentFilter.addAction(ACTION_LOGINED);  
		registerReceiver(mBroadcastReceiver, myIntentFilter);  

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.home);

		btnLogin = (ImageView) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);

		rlHome = (RelativeLayout) findViewById(R.id.home_rl);
		rlHome.setOnClickListener(this);
		imgHome = (ImageView) findViewById(R.id.imgHome);
		// The home tab starts highlighted to match page 0 of the pager, with the same styling
		// onClickHome applies.
		imgHome.setImageResource(R.drawable.home_focus);
		tvHome = (TextView) findViewById(R.id.tvHome);
		tvHome.setTextColor(Color.RED);

		rlDiscovery = (RelativeLayout) findViewById(R.id.discovery_rl);
		rlDiscovery.setOnClickListener(this);
		imgDiscovery = (ImageView) findViewById(R.id.imgDiscovery);
		tvNotification = (TextView) findViewById(R.id.tvNotification);

		rlMy = (RelativeLayout) findViewById(R.id.my_rl);
		rlMy.setOnClickListener(this);
		imgMy = (ImageView) findViewById(R.id.imgMy);
		tvMy = (TextView) findViewById(R.id.tvMy);

		mTabPager = (ViewPager) findViewById(R.id.viewpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// ///Home
		LayoutInflater mLi = LayoutInflater.from(this);
		// All three pages are inflated up front and kept in views, so their child views are wired
		// here even while a page is off screen.
		View viewHome = mLi.inflate(R.layout.home, null);
		rlAd = (RelativeLayout)viewHome.findViewById(R.id.ad_rl);
		rlAd.setOnClickListener(this);
		mViewPagerAd = (ViewPager) viewHome.findViewById(R.id.viewPagerAd);
		mViewPagerAd.setOnPageChangeListener(new MyAdOnPageChangeListener());
		llAdGuideDot = (LinearLayout) viewHome
				.findViewById(R.id.adGuideDotLL);

		llHomeFurnishing = (LinearLayout)viewHome.findViewById(R.id.home_furnishing_ll);
		llHomeFurnishing.setOnClickListener(this);
		llHouseKeeping = (LinearLayout)viewHome.findViewById(R.id.house_keeping_ll);
		llHouseKeeping.setOnClickListener(this);
		llHomeAppliances = (LinearLayout)viewHome.findViewById(R.id.home_appliances_ll);
		llHomeAppliances.setOnClickListener(this);
		llBuildingMaterial = (LinearLayout)viewHome.findViewById(R.id.building_material_ll);
		llBuildingMaterial.setOnClickListener(this);

		imgQiang = (ImageView) viewHome.findViewById(R.id.imgQiang);
		imgQiang.setOnClickListener(this);

		// /Discovery
		View viewDiscovery = mLi.inflate(R.layout.discovery, null);
		rlCoupons = (RelativeLayout)viewDiscovery.findViewById(R.id.coupons_rl);
		rlCoupons.setOnClickListener(this);
		rlMerchants = (RelativeLayout)viewDiscovery.findViewById(R.id.merchants_rl);
		rlMerchants.setOnClickListener(this);
		
		// /My
		View viewMy = mLi.inflate(R.layout.my, null);
		rlMyAccount = (RelativeLayout)viewMy.findViewById(R.id.my_account_rl);
		rlMyAccount.setOnClickListener(this);
		tvNickName = (TextView)viewMy.findViewById(R.id.tvNickName);
		rlMyContact = (RelativeLayout)viewMy.findViewById(R.id.my_contact_rl);
		rlMyContact.setOnClickListener(this);
		rlMyOrder = (RelativeLayout)viewMy.findViewById(R.id.my_order_rl);
		rlMyOrder.setOnClickListener(this);
		rlMyCoupon = (RelativeLayout)viewMy.findViewById(R.id.my_coupon_rl);
		rlMyCoupon.setOnClickListener(this);
		rlCheckUpdate = (RelativeLayout)viewMy.findViewById(R.id.check_update_rl);
		rlCheckUpdate.setOnClickListener(this);
		tvVersion = (TextView)viewMy.findViewById(R.id.tvVersion);
		// Shows the versionName from getVersion, or its fallback string if the lookup throws.
		tvVersion.setText(getVersion());
		
		btnLogout = (Button) viewMy.findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(this);

		// The order fixes the page indices: 0 home, 1 discovery, 2 my. onClick,
		// MyOnPageChangeListener and onActivityResult all rely on these indices.
		final ArrayList<View> views = new ArrayList<View>();
		views.add(viewHome);
		views.add(viewDiscovery);
		views.add(viewMy);

		// instantiateItem attaches the pre-built view and destroyItem detaches it, so the same
		// view objects are reused. The page key is the view itself, which is why isViewFromObject
		// compares identity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			
			@Override
			public int getCount() {
				return views.size();
			}
			
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}
			
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};

		mTabPager.setAdapter(mPagerAdapter);
		
		// Sets the initial button visibility from the shared login flag; later changes arrive
		// through onActivityResult, the broadcast and Logout.
		if (Util.logined) {
			btnLogin.setVisibility(View.GONE);
			btnLogout.setVisibility(View.VISIBLE);
		} else {
			btnLogin.setVisibility(View.VISIBLE);
			btnLogout.setVisibility(View.GONE);
		}

		startService(new Intent(this, AndaSvr.class));
		// Shows cached ads and then refreshes them from the network, without blocking the UI
		// thread.
		new LoadAdsThread().start();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		
		// Dispatches on view id. The tab cases restyle the bar and then move the pager; the page
		// listener restyles again when the page actually changes, which repeats the same state.
		switch (v.getId()) {
			case R.id.btnLogin:
				intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, RC_LOGIN_BY_BUTTON);
				break;
				
			case R.id.home_rl:
				onClickHome();
				mTabPager.setCurrentItem(0);
			break;
			
			case R.id.discovery_rl:
				onClicDiscovery();
				mTabPager.setCurrentItem(1);
			break;
			
			case R.id.my_rl:
				onClickMy();
				mTabPager.setCurrentItem(2);
			break;
			
			case R.id.coupons_rl:
				intent = new Intent(this, AllCouponsActivity.class);
				startActivity(intent);
				break;
			
			case R.id.merchants_rl:
				intent = new Intent(this, AllMerchantsActivity.class);
				startActivity(intent);
				break;
			
			case R.id.home_furnishing_ll:
				intent = new Intent(this, ServiceDetailsActivity.class);
				// The service-type values 2, 3 and 1 are read by ServiceDetailsActivity; their
				// meaning is decided there.
				intent.putExtra("service-type", 2);
				startActivity(intent);
				break;
			
			case R.id.home_appliances_ll:
				intent = new Intent(this, ServiceDetailsActivity.class);
				intent.putExtra("service-type", 3);
				startActivity(intent);
				break;
			
			case R.id.building_material_ll:
				intent = new Intent(this, ServiceDetailsActivity.class);
				intent.putExtra("service-type", 1);
				startActivity(intent);
				break;
			
			case R.id.house_keeping_ll:
				Uri uri = Uri.parse("http://m.shop-server.example/");
				// ACTION_VIEW with an http Uri hands the page to whatever browser the system
				// picks, outside this app.
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			
			case R.id.imgQiang:
				// A non-cancelable loading dialog covers the screen while QiangThread runs; the
				// handler dismisses it on either of the two qiang messages.
				if (Util.logined) {
					new QiangThread().start();
					showDialog(LOADING_DIALOG);
				} else {
					Toast.makeText(this, R.string.please_first_login, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.my_account_rl:
				if (Util.logined) {
					intent = new Intent(this, AccountInfoActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(this, LoginActivity.class);
					// Uses a separate request code so that onActivityResult also refreshes the
					// nickname and logout button.
					startActivityForResult(intent, RC_LOGIN_BY_ACCOUNT_LAYOUT);
				}
				break;
				
			case R.id.btnLogout:
				// Logout runs only if the user picks the positive button.
				showDialog(LOGOUT_CONFIRM_DIALOG);
				break;
				
			case R.id.my_contact_rl:
				if (Util.logined) {
					intent = new Intent(this, ContactInfoActivity.class);
					startActivity(intent);
				} else {
					showMessage(R.string.please_first_login);
				}
				break;
				
			case R.id.my_order_rl:
				if (Util.logined) {
					intent = new Intent(this, MyOrderActivity.class);
					startActivity(intent);
				} else {
					showMessage(R.string.please_first_login);
				}
				break;
				
			case R.id.my_coupon_rl:
				if (Util.logined) {
					intent = new Intent(this, MyCouponActivity.class);
					startActivity(intent);
				} else {
					showMessage(R.string.please_first_login);
				}
				break;
				
			case R.id.check_update_rl:
				intent = new Intent(this, CheckUpdateActivity.class);
				startActivity(intent);
				break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>)arg0.getItemAtPosition(arg2);
	}
	
	/**
	 * The login broadcast only swaps the two buttons; the nickname is refreshed the next time
	 * onClickMy runs.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_LOGINED)) {
				btnLogin.setVisibility(View.GONE);
				btnLogout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After logging in from the title button, the nickname and logout button are updated at
		// once only when the My page (index 2) is showing; otherwise onClickMy does it on the next
		// visit.
		if (requestCode == RC_LOGIN_BY_BUTTON && resultCode == Activity.RESULT_OK) {
			btnLogin.setVisibility(View.GONE);
			if (mTabPager.getCurrentItem() == 2) {
				tvNickName.setText(getString(R.string.nick_name) + " " + Util.userAccount);
				btnLogout.setVisibility(View.VISIBLE);
			}
		}
		// Logging in from the account row updates the nickname and both buttons unconditionally.
		if (requestCode == RC_LOGIN_BY_ACCOUNT_LAYOUT && resultCode == Activity.RESULT_OK) {
			tvNickName.setText(getString(R.string.nick_name) + " " + Util.userAccount);
			btnLogin.setVisibility(View.GONE);
			btnLogout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Managed dialogs are created once per id and cached by the Activity, so each builder normally
	 * runs once and loadingDialog keeps pointing at the cached instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case LOGOUT_CONFIRM_DIALOG:
			dialog = buildLogoutConfirmDialog(this);
			break;
		case LOADING_DIALOG:
			dialog = buildLoadingDialog(this);
			break;
		}
		
		return dialog;
	}

	private Dialog buildLogoutConfirmDialog(MainActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.logout_confirm);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logout();
			}
		});
		// The empty negative handler just lets the dialog close with no change.
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		return builder.create();
	}
	
	private Dialog buildLoadingDialog(MainActivity activity) {
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(getString(R.string.loading));
		// With both cancel paths off, only the handler's dismiss closes this dialog.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back must be pressed twice to exit. Presses at 10000 ms and 11500 ms differ by 1500 <
		// 2000, so the second one goes to super and finishes the activity. Presses at 10000 ms and
		// 12500 ms differ by 2500, so the toast shows again and 12500 becomes the new base.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long time = (new Date()).getTime();
			if (time - mLastBackTime < TIME_DIFF) {
				return super.onKeyDown(keyCode, event);
			}
			mLastBackTime = time;
			Toast.makeText(this, R.string.click_again_exit, Toast.LENGTH_SHORT).show();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent andaSvr = new Intent(MainActivity.this, AndaSvr.class);
		stopService(andaSvr);
		unregisterReceiver(mBroadcastReceiver);
		// Stops further MSG_SWITCH_AD posts from the timer thread.
		timerAdSwitch.cancel();
	}

	/**
	 * Each tab method sets all three icons and labels, so exactly one tab is highlighted whether
	 * it is reached by a tap or a swipe.
	 */
	public void onClickHome() {
		imgHome.setImageResource(R.drawable.home_focus);
		tvHome.setTextColor(Color.RED);
		imgDiscovery.setImageResource(R.drawable.discovery_normal);
		tvNotification.setTextColor(Color.BLACK);
		imgMy.setImageResource(R.drawable.my_normal);
		tvMy.setTextColor(Color.BLACK);
		tvTitle.setText(R.string.home);
	}
	
	public void onClicDiscovery() {
		imgHome.setImageResource(R.drawable.home_normal);
		tvHome.setTextColor(Color.BLACK);
		imgDiscovery.setImageResource(R.drawable.discovery_focus);
		tvNotification.setTextColor(Color.RED);
		imgMy.setImageResource(R.drawable.my_normal);
		tvMy.setTextColor(Color.BLACK);
		tvTitle.setText(R.string.notification);
	}
	
	public void onClickMy() {
		imgHome.setImageResource(R.drawable.home_normal);
		tvHome.setTextColor(Color.BLACK);
		imgDiscovery.setImageResource(R.drawable.discovery_normal);
		tvNotification.setTextColor(Color.BLACK);
		imgMy.setImageResource(R.drawable.my_focus);
		tvMy.setTextColor(Color.RED);
		
		tvTitle.setText(R.string.my);
		// The nickname and logout visibility are recomputed on every visit to the My page from
		// Util.logined and Util.userAccount.
		if (Util.logined) {
			tvNickName.setText(getString(R.string.nick_name) + " " + Util.userAccount);
			btnLogout.setVisibility(View.VISIBLE);
		} else {
			String str = getString(R.string.click_to_login);
			tvNickName.setText(str);
			btnLogout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only the shared login flag is cleared here; AndaSvr.ACTION_LOGOUT is broadcast so other
	 * receivers can react.
	 */
	public void Logout() {
		Util.logined = false;
		btnLogin.setVisibility(View.VISIBLE);
		btnLogout.setVisibility(View.GONE);
		
		String str = getString(R.string.click_to_login);
		tvNickName.setText(str);
		
		Intent broadcast = new Intent(AndaSvr.ACTION_LOGOUT);		
		sendBroadcast(broadcast);
	}
	
	public void showMessage(int resID) {
		Toast.makeText(this, resID, Toast.LENGTH_SHORT).show();
	}
	
	public void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reads versionName from the package manager; any exception is printed and the fixed fallback
	 * string is returned instead.
	 */
	public String getVersion() {
        String version = null;
        
        try {     
            PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            
            version = pi.versionName;
       } catch (Exception e) {
           e.printStackTrace();
           version = "6.0.1";
       }    
       
       return version;   
		
	}
	
	// ///load all ads
	private class LoadAdsThread extends Thread {
		public LoadAdsThread() {

		}

		/**
		 * Waits for the ready flag, shows the database cache, then fetches the ad list and
		 * replaces the cache only when the server list differs.
		 */
		@Override
		public void run() {
			super.run();
			
			// wait until the ad data has been marked as ready
			while (true) {
				// Polls once a second with no timeout. Resetting the flag to false once it is seen
				// means a later run waits for a fresh signal.
				boolean bGetAdDone = sp.getBoolean("getAdDone", false);
				if (!bGetAdDone) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					editor.putBoolean("getAdDone", false);
					editor.commit();
					break;
				}
			}
			// Cached ads are shown before any network work, so the banner has content even if the
			// fetch fails.
			List<Map<String, Object>> listTmp = dbHelper.getAllAds();
			listAllAds.clear();
			listAllAds = listTmp;
			
			//Show the ads in cache first
			sendMsg(MSG_SHOW_AD);
			
			InputStream is = null;
			URL url = null;
			Exception exp = null;
			String jsonData = "";
			// The response is expected to be a JSON array of objects with Id, ImgId, Name and
			// Link.
			String urlStr = "http://www.shop-server.example/api.ashx?ver=1&lv=50&opt=getads";
			try {
				url = new URL(urlStr);				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// 1000 * 60 gives a 60-second connect timeout.
				conn.setConnectTimeout(1000 * 60);
				
				is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] bytes = new byte[2048];
				int len = 0;
				// Reads 2048-byte chunks until read returns -1, then decodes the collected bytes
				// as UTF-8 in one step.
				for (;;) {
					len = is.read(bytes);
					if (len <= 0)
						break;
					bos.write(bytes, 0, len);
				}
				bos.flush();
				jsonData = bos.toString("UTF-8");
				bos.close();
				
			} catch (Exception e) {
				exp = e;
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
			
			// On any network failure the cached ads shown earlier stay on screen.
			if (exp != null) {
				return;
			}
			
			//parse json
			try {
				JSONArray jsonArrayAds = new JSONArray(jsonData);
				// An empty array leaves the cache and the display unchanged instead of clearing
				// them.
				if (jsonArrayAds.length() <= 0) {
					return;
				}
				
				List<Map<String, Object>> listAllAdsCache = dbHelper.getAllAds();
				List<Map<String, Object>> listAllAdsNew = new ArrayList<Map<String, Object>>();
				JSONObject json;
				for (int i = 0; i < jsonArrayAds.length(); i ++) {
					json = jsonArrayAds.getJSONObject(i);
					
					Map<String, Object> map = new HashMap<String, Object>();
					// The keys and Integer or String types must match what getAllAds returns,
					// because the comparison below uses Map.equals.
					map.put("ad_id", json.getInt("Id"));
					map.put("thumb_id", json.getInt("ImgId"));
					map.put("title", json.getString("Name"));
					map.put("link", json.getString("Link"));
					
					listAllAdsNew.add(map);
				}
				
				// The lists count as the same only if their sizes match and each map is equal at
				// the same index. For example, the same three ads in a new order count as
				// different and trigger a rewrite.
				boolean bTheSame = true;
				if (listAllAdsNew.size() == listAllAdsCache.size()) {
					for (int i = 0; i < listAllAdsNew.size(); i ++) {
						Map<String, Object> mapCache = listAllAdsCache.get(i);
						Map<String, Object> mapNew = listAllAdsNew.get(i);
						if (!mapCache.equals(mapNew)) {
							bTheSame = false;
							break;
						}
					}				
				} else {
					bTheSame = false;
				}
				
				//different
				if (!bTheSame) {
					// Clears and rewrites the whole table, then redraws. When the lists are the
					// same nothing is redrawn, so the running switch timer keeps going.
					dbHelper.clearAds();
					for (int i = 0; i < listAllAdsNew.size(); i ++) {
						Map<String, Object> map = listAllAdsNew.get(i);
						int ad_id = (Integer)map.get("ad_id");
						int thumb_id = (Integer)map.get("thumb_id");
						String title = (String)map.get("title");
						String link = (String)map.get("link");
						
						dbHelper.insertAd(ad_id, thumb_id, title, link);
					}
					
					listAllAds.clear();
					listAllAds = listAllAdsNew;
					
					sendMsg(MSG_SHOW_AD);
				}				
			} catch (Exception e) {
				return;
			}
		}
	}
	
	/**
	 * Moves the selected dot: the old index gets the unselected drawable and the new one the
	 * selected drawable, and oldItem remembers the new index.
	 */
	public class MyAdOnPageChangeListener implements
			OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			((ImageView) llAdGuideDot.getChildAt(oldItem)).setImageResource(R.drawable.shape_home_guide_message_oval_press);
			((ImageView) llAdGuideDot.getChildAt(arg0)).setImageResource(R.drawable.shape_home_guide_message_oval);
			oldItem = arg0;
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
	
	/**
	 * Keeps the tab bar styling in step when pages are changed by swiping.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				onClickHome();
				break;
			case 1:
				onClicDiscovery();
				break;
			case 2:
				onClickMy();
				break;
			}

		}
	}
	
	/**
	 * The handler is built when the activity is constructed on the main thread, so messages sent
	 * from the worker threads and the timer run on the UI thread.
	 */
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SWITCH_AD:
				int currentItem = mViewPagerAd.getCurrentItem();
				// Wraps around: with 3 ads and the current item at 2, it goes back to 0; otherwise
				// it advances by one.
				if (currentItem == listAllAds.size() - 1) {
					mViewPagerAd.setCurrentItem(0);
				} else {
					mViewPagerAd.setCurrentItem(currentItem + 1);
				}
				break;
			case MSG_SHOW_AD:
				// Cancels the old timer before rebuilding, so two timers never advance the banner
				// at once.
				timerAdSwitch.cancel();
				
				final ArrayList<View> viewsAd = new ArrayList<View>();
				llAdGuideDot.removeAllViews();
				// The rebuilt dots start with the first one selected.
				oldItem = 0;
				for (int i = 0; i < listAllAds.size(); i++) {
					ImageView imgGuide = null;
					// The first dot starts selected; the others get 16 dp of left padding as
					// spacing.
					if (i == 0) {
						imgGuide = new ImageView(MainActivity.this);
						imgGuide.setImageResource(R.drawable.shape_home_guide_message_oval);
						llAdGuideDot.addView(imgGuide);
					} else {
						imgGuide = new ImageView(MainActivity.this);
						imgGuide.setImageResource(R.drawable.shape_home_guide_message_oval_press);
						int px = DisplayUtil.dip2Px(MainActivity.this, 16);
						imgGuide.setPadding(px, 0, 0, 0);
						llAdGuideDot.addView(imgGuide);
					}
					
					ImageView img = new ImageView(MainActivity.this);
					img.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					img.setScaleType(ScaleType.CENTER_CROP);
					
					Map<String, Object> mapItem = listAllAds.get(i);
					int thumbId = (Integer)mapItem.get("thumb_id");
					// Only a positive thumb_id starts an image download through imageLoader;
					// otherwise the page stays an empty ImageView.
					if (thumbId > 0) {
						int adId = (Integer)mapItem.get("ad_id");
						
						DownAdThumbParam param = new DownAdThumbParam();
						param.setAdId(adId);
						param.setThumbId(thumbId);
						
						imageLoader.DisplayImage(img, param);
					}
					viewsAd.add(img);
				}
				
				TimerTask timerTaskAdSwitch = new AdSwitchTimerTask();
				PagerAdapter mAdPagerAdapter = new PagerAdapter() {

					@Override
					public boolean isViewFromObject(View arg0, Object arg1) {
						return arg0 == arg1;
					}
					
					@Override
					public int getCount() {
						return viewsAd.size();
					}

					@Override
					public void destroyItem(View container, int position, Object object) {
						((ViewPager) container).removeView(viewsAd.get(position));
					}
					
					@Override
					public Object instantiateItem(View container, final int position) {
						View view = viewsAd.get(position);
						// The click listener looks up listAllAds by position at click time and
						// opens WebActivity with that ad's title and link.
						view.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Map<String, Object> mapItem = listAllAds.get(position);
								if (mapItem != null) {
									Intent intent = new Intent(MainActivity.this, WebActivity.class);
									intent.putExtra("title", (String)mapItem.get("title"));
									intent.putExtra("link", (String)mapItem.get("link"));
									startActivity(intent);
								}								
							}
						});
						((ViewPager) container).addView(view);
						
						return viewsAd.get(position);
					}
				};
				
				mViewPagerAd.setAdapter(mAdPagerAdapter);
				
				timerAdSwitch = new Timer();
				// The first switch happens after 5 seconds, then every 3 seconds.
				timerAdSwitch.schedule(timerTaskAdSwitch, 5000, 3000);
				
				break;
			case MSG_QIANG_FINISHED:
				if (loadingDialog != null) {
					loadingDialog.dismiss();				
				}
				
				// QiangThread always sets "result" before posting this message; "name" and "id"
				// are present only on success.
				int result = (Integer)mapQiangResult.get("result");				
				Intent intent = new Intent(MainActivity.this, QiangResultActivity.class);
				intent.putExtra("result", result);
				if (result == QIANG_SUCCEED) {
					intent.putExtra("name", (String)mapQiangResult.get("name"));
					intent.putExtra("id", (Integer)mapQiangResult.get("id"));
				}
				startActivity(intent);
				break;
			case MSG_QIANG_FAILED_UNKNOWN_REASON:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(MainActivity.this, R.string.qiang_failed_unknown_reason, Toast.LENGTH_LONG).show();	
				break;
			}
		}
	};
	
	/**
	 * Runs on the Timer's own thread, so it only posts a message and leaves the view work to the
	 * handler.
	 */
	private class AdSwitchTimerTask extends TimerTask {
		@Override
		public void run() {
			sendMsg(MSG_SWITCH_AD);
		}
	}
	
	//qiang
	private class QiangThread extends Thread {
		public QiangThread() {

		}

		@Override
		public void run() {
			super.run();
			
			// The one-argument URLEncoder.encode uses the platform default charset to encode the
			// account name for the query string.
			String urlStr = "http://www.shop-server.example/qiang.ashx?ver=1&opt=qiang&name=" + URLEncoder.encode(Util.userAccount);
			mapQiangResult = new HashMap<String, Object>();
			
			// The auth code from Util.getAuthCode is sent as the form field "Code" in the POST
			// body.
			String strCode = Util.getAuthCode("qiang", Util.userPwd, false);
			List <NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("Code", strCode));
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlStr);
			HttpResponse httpResponse;
			
			InputStream is = null;

			try {
				HttpEntity entity = new UrlEncodedFormEntity(params);
				httpPost.setEntity(entity);
				httpResponse = httpClient.execute(httpPost);
				entity = httpResponse.getEntity();
				is = entity.getContent();
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] bytes = new byte[2048];
				int len = 0;
				for (;;) {
					len = is.read(bytes);
					if (len <= 0)
						break;
					bos.write(bytes, 0, len);
				}
				bos.flush();
				String jsonData = bos.toString("UTF-8");
				bos.close();
				
				//qiang result
				try {
					JSONObject json = new JSONObject(jsonData);
					int code = json.getInt("Code");
					// Server codes map as 404 to QIANG_FAILED, 403 to QIANG_CANNOT_DO and 200 to
					// QIANG_SUCCEED with Name and Id; any other code or a parse error falls
					// through.
					if (code == 404) {
						mapQiangResult.put("result", QIANG_FAILED);
						sendMsg(MSG_QIANG_FINISHED);
						return;
					}
					
					if (code == 403) {
						mapQiangResult.put("result", QIANG_CANNOT_DO);
						sendMsg(MSG_QIANG_FINISHED);
						return;
					}
					
					if (code == 200) {
						mapQiangResult.put("result", QIANG_SUCCEED);
						
						String name = json.getString("Name");
						mapQiangResult.put("name", name);
						int id = json.getInt("Id");
						mapQiangResult.put("id", id);
						
						sendMsg(MSG_QIANG_FINISHED);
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
				// Runs on every path, including the early returns after a result is posted, so the
				// client's connections are always released.
				httpClient.getConnectionManager().shutdown();
			}
			
			// Reached only when no recognized code was handled, including network and parse
			// failures.
			sendMsg(MSG_QIANG_FAILED_UNKNOWN_REASON);
		}
	}
}
