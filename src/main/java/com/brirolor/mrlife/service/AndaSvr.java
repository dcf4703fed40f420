/*
 * Runs a background Android service that, on each start, fetches a service catalogue, ads and the
 * push server address over HTTP, logs in with saved credentials when auto-login is on, and then
 * holds a socket open to the push server. Worker threads do all network and parsing work and
 * report back by posting messages to a Handler, which broadcasts results and starts follow-up
 * threads, so a login success leads to the account lookup and the push connection. The push thread
 * waits on a flag set by the address fetch, reads length-prefixed frames, and queues its own
 * reconnect whenever the socket ends.
 */
package com.brirolor.mrlife.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brirolor.mrlife.MainActivity;
import com.brirolor.mrlife.MyOrderActivity;
import com.brirolor.mrlife.R;
import com.brirolor.mrlife.util.DBHelper;
import com.brirolor.mrlife.util.PushMessage;
import com.brirolor.mrlife.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndaSvr extends Service
{
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Assigned in onStart and used by onDestroy, so onDestroy relies on onStart having run at
	 * least once.
	 */
	private DBHelper dbHelper;
	/**
	 * Set only by the auto-login branch of onStart; the handler reads these on login success to
	 * start the account lookup.
	 */
	private String strPhone;
	private String strPwd;
	
	/**
	 * Assigned in onStart before the receiver is registered, so the logout branch of the receiver
	 * always finds it set.
	 */
	private NotificationManager notifyManager;
	private Notification notify;
	
	// written and read by the worker threads and the main thread
	private volatile boolean bDisConnectPushServer = false;
	/**
	 * Assigned by the push thread and shut down by the main thread to unblock its read; the push
	 * thread's finally closes it and sets it back to null.
	 */
	private volatile Socket socket = null;
	/**
	 * Set in GetPushSvrThread's finally whether or not an address was parsed, so connect threads
	 * stop polling even after a failed fetch.
	 */
	private volatile boolean bGetPushServerIpDone = false;
	
	public static final String ACTION_CONNECT_PUSH_SERVER = "Action_Connect_Push_Server";
	public static final String ACTION_LOGOUT = "Action_Logout";
	
	/**
	 * The handler has cases for all of these codes except MSG_LOGIN_FAILED, which LoginThread
	 * posts but the handler takes no action on.
	 */
	public static final int MSG_LOGIN_SUCCEED = 0;
	public static final int MSG_LOGIN_FAILED = 1;
	public static final int MSG_GET_ACCOUNT_INFO_SUCCEED = 2;
	public static final int MSG_GET_ACCOUNT_INFO_FAILED = 3;
	public static final int MSG_GET_PUSH_MESSAGE = 4;
	public static final int MSG_RE_CONNECT_PUSH_SERVER = 5;
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		// Returning null means the service cannot be bound; other components reach it only through
		// the broadcast actions it registers for.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// With Util.logined false, any reconnect message still queued by the push thread is
		// ignored by the handler.
		Util.logined = false;
		
		// Setting the flag first makes the receive loop exit instead of waiting for another frame
		// once the shutdown below unblocks its read.
		bDisConnectPushServer = true;
		unregisterReceiver(mBroadcastReceiver);
		notifyManager.cancelAll();
		
		if (socket != null)
		{
			try
			{
				Log.d("dev debug log", "shut down input");
				// Shutting down input makes the push thread's blocking read return end of stream,
				// so that thread runs its finally and closes the socket itself.
				socket.shutdownInput();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Empties the cached catalogue, so the next start downloads it again.
		dbHelper.clearServices();
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// The ads flag, auto-login switch, account, password and client id are all kept in the
		// private "config" preferences.
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		editor = sp.edit();
		dbHelper = DBHelper.getInstance(this);
		
		// Both downloads run at the same time; the push address fetch must be started before any
		// connect thread, because a connect thread waits on the flag that fetch sets.
		new GetAllServicesThread().start();
		new GetPushSvrThread().start();
		
		List<Map<String, Object>> listAllAdsCache = dbHelper.getAllAds();
		// Ads already cached in the database skip the network, and the done flag is set straight
		// away.
		if(listAllAdsCache.size() > 0)
		{
			editor.putBoolean("getAdDone", true);
			editor.commit();
		}
		else
		{
			new GetAdsThread().start();
		}
		
		// check if need auto login
		boolean bAutoLogin = sp.getBoolean("AutoLogin", false);
		if(bAutoLogin)
		{
			strPhone = sp.getString("Account", "");
			strPwd = sp.getString("Password", "");
			// Auto-login runs only when both the saved account and the saved password are
			// non-empty.
			if(!strPhone.equals("") && !strPwd.equals(""))
			{
				//auto login
				new LoginThread(strPhone, strPwd, Util.getPlatform()).start();
			}
			else
			{
				Util.logined = false;
			}
		}
		
		//use the device id, or a random UUID, as the client id sent to the push server.
		Util.clientID = sp.getString("clientid", "");
		// The client id is created once, saved, and reused on every later start.
		if(Util.clientID.equals(""))
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    		if(tm != null)
    		{
    			Util.clientID = tm.getDeviceId();
    		}
			// Covers both a missing telephony service and a device id that comes back null or
			// empty.
			if(Util.clientID == null || Util.clientID.equals(""))
			{
				Util.clientID = UUID.randomUUID().toString();
			}
			editor.putString("clientid", Util.clientID);
			editor.commit();
		}
		
		notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_CONNECT_PUSH_SERVER);
		myIntentFilter.addAction(ACTION_LOGOUT);
        //register to receive messages.
        registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
    
    /**
     * Posts to the handler so results from worker threads are handled on the thread that created
     * the handler.
     */
    private void sendMsg(int flag)
    {
    	Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
    }
    
    /**
     * Same as above, but carries a payload, such as the PushMessage decoded by the push thread.
     */
    private void sendMsg(int flag, Object obj)
    {
    	Message msg = new Message();
		msg.what = flag;
		msg.obj = obj;
		handler.sendMessage(msg);
    }
    
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the service.
     */
    private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// Marks the user logged in and broadcasts it, then fetches contact details with
				// the saved credentials and opens the push connection.
				case MSG_LOGIN_SUCCEED:
				{
					Util.logined = true;
					Intent broadcastIntent = new Intent(MainActivity.ACTION_LOGINED);
					sendBroadcast(broadcastIntent);
					new GetContactInfoThread(strPhone, strPwd, Util.getPlatform()).start();
					new ConnectPushSvrThread().start();
				}
				break;
				// Success and failure send the same broadcast with no extras, so a receiver cannot
				// tell them apart from the intent alone.
				case MSG_GET_ACCOUNT_INFO_SUCCEED:
				{
					Intent broadcastIntent = new Intent(MainActivity.ACTION_GET_ACCOUNT_INFO);
					sendBroadcast(broadcastIntent);
				}
				break;
				case MSG_GET_ACCOUNT_INFO_FAILED:
				{
					Intent broadcastIntent = new Intent(MainActivity.ACTION_GET_ACCOUNT_INFO);
					sendBroadcast(broadcastIntent);
				}
				break;
				// Only commands 202 to 205 raise a notification and a broadcast; every other
				// command is read from the socket and then dropped here.
				case MSG_GET_PUSH_MESSAGE:
				{
					PushMessage pushmsg = (PushMessage)msg.obj;
					short cmd = pushmsg.GetMsgCmd();
					boolean bUpdateStatus = false;
					
					//order status commands from the push server
					switch(cmd)
					{
						case 202:
							bUpdateStatus = true;
							break;
						case 203:
							bUpdateStatus = true;
							break;
						case 204:
							bUpdateStatus = true;
							break;
						case 205:
							bUpdateStatus = true;
							break;
						default:
							break;
					}
					
					if(bUpdateStatus)
					{
						ShowNotification("Anda", "Your order has been updated.");
						//notify listeners that the order status changed
						Intent broadcastIntent = new Intent(MyOrderActivity.ACTION_ORDER_STATUS_CHANGED);
						// For example, a frame with command 203 yields a short extra "cmd" of 203
						// and the raw content under "content".
						broadcastIntent.putExtra("cmd", cmd);
						broadcastIntent.putExtra("content", pushmsg.GetMsgContent());
						sendBroadcast(broadcastIntent);
					}
				}
				break;
				case MSG_RE_CONNECT_PUSH_SERVER:
				{
					// Reconnects only while Util.logined is true, which onDestroy clears.
					if(Util.logined)
					{
						new ConnectPushSvrThread().start();
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
    
	//broadcast receiver
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals(ACTION_CONNECT_PUSH_SERVER))
			{
				// this connection replaces a pending reconnect
				handler.removeMessages(MSG_RE_CONNECT_PUSH_SERVER);
				// Removing the delayed message first keeps the pending reconnect from starting a
				// second connection thread shortly after this one.
				new ConnectPushSvrThread().start();
			}
			else if(action.equals(ACTION_LOGOUT))
			{
				// The push thread's finally still queues a reconnect after this; the handler acts
				// on it only if Util.logined is true.
				bDisConnectPushServer = true;
				notifyManager.cancelAll();
				
				if(socket != null)
				{
					try
					{
						socket.shutdownInput();
						Log.d("dev debug log", "shut down input");
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
    };
    
	/**
	 * Always uses notification id 0, so each order update replaces the previous notification
	 * rather than stacking.
	 */
	private void ShowNotification(String title, String content)
	{

    	notify = new Notification(R.drawable.ic_launcher, "Anda", System.currentTimeMillis());
    	notify.flags |= Notification.FLAG_AUTO_CANCEL;
    	notify.defaults = Notification.DEFAULT_ALL;
    	notify.ledOnMS = 5000;
    	Intent intent = new Intent(this, MyOrderActivity.class);
    	// CLEAR_TOP with SINGLE_TOP brings an existing order screen to the front instead of
    	// stacking a new copy.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// Request code 0 and flags 0 mean the same PendingIntent is reused on every call.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent, 0);
    	notify.setLatestEventInfo(this, title, content, contentIntent);
    	notifyManager.notify(0, notify);   
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The default implementation calls onStart, so every start command repeats all of
		// onStart's setup, including the threads and the receiver registration.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Downloads the service catalogue as a JSON array and rebuilds the services table from it.
	 */
	private class GetAllServicesThread extends Thread
	{
		public GetAllServicesThread()
		{
			
		}
		
		@Override
		public void run()
		{
			super.run();
			String urlStr = "http://www.service-host.example/api.ashx?ver=1&opt=getallsvr";
			URL url = null;
			try
			{
				url = new URL(urlStr);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			InputStream is = null;
			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Only the connect step has a timeout; reading the body can block for as long as
                // the server keeps the connection open.
                conn.setConnectTimeout(1000 * 60);//1 minutes
                is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			byte[] buffer = new byte[2048];
    			int len = 0;

    			// Reads until end of stream; the buffer is never empty, so read returns 0 only at
    			// the end and never inside the body.
    			while ((len = is.read(buffer)) > 0)
    			{
    				bos.write(buffer, 0, len);
    			}
    			bos.flush();
    			String result = bos.toString("UTF-8");
    			bos.close();
    			
    			// The table is cleared only after the whole body has arrived, so a failed request
    			// keeps the old rows; a parse error later leaves only the rows inserted before it.
    			dbHelper.clearServices();
    			
    			try{
	    			JSONArray services = new JSONArray(result);
	    			// Each element needs Id, CatId, Name and Unit; a missing key throws and skips
	    			// the remaining elements.
	    			for(int i = 0; i < services.length(); i++)
	    			{
	    				JSONObject svrObject = services.getJSONObject(i);
	    				int serviceID = svrObject.getInt("Id");
	    				int catID = svrObject.getInt("CatId");
	    				String serviceName = svrObject.getString("Name");
	    				String unit = svrObject.getString("Unit");
	    				
	    				dbHelper.insertService(serviceID, catID, serviceName, unit);
	    			}
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Runs only when no ads are cached, and stores every ad in the returned array.
	 */
	private class GetAdsThread extends Thread
	{
		public GetAdsThread()
		{
			
		}
		
		@Override
		public void run()
		{
			super.run();
			String urlStr = "http://www.service-host.example/api.ashx?ver=1&lv=50&opt=getads";
			URL url = null;
			try
			{
				url = new URL(urlStr);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			InputStream is = null;
			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(1000 * 60);//1 minutes
                is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			byte[] buffer = new byte[2048];
    			int len = 0;

    			while ((len = is.read(buffer)) > 0)
    			{
    				bos.write(buffer, 0, len);
    			}
    			bos.flush();
    			String result = bos.toString("UTF-8");
    			bos.close();
    			
    			try{
	    			JSONArray ads = new JSONArray(result);
	    			// An empty array leaves getAdDone unset, so the next start tries the download
	    			// again.
	    			if(ads.length() > 0)
	    			{	    				
		    			for(int i = 0; i < ads.length(); i++)
		    			{
		    				JSONObject adObject = ads.getJSONObject(i);
		    				int adId = adObject.getInt("Id");
		    				int thumbId = adObject.getInt("ImgId");
		    				String title = adObject.getString("Name");
		    				String link = adObject.getString("Link");
		    				
		    				dbHelper.insertAd(adId, thumbId, title, link);
		    			}
		    			editor.putBoolean("getAdDone", true);
		    			editor.commit();
	    			}
    			}
    			catch(Exception e)
    			{
    				//ignore invalid ad data
    			}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Fetches the user's contact details, saves them to preferences and reports either outcome
	 * through the handler.
	 */
	private class GetContactInfoThread extends Thread
	{
		private String mPhone;
		private String mPassword;
		private String mPlatform;
		
		public GetContactInfoThread(String phone, String pwd, String plat)
		{
			mPhone = phone;
			mPassword = pwd;
			mPlatform = plat;
		}
		
		@Override
		public void run()
		{
			super.run();
			String strCode = Util.getAuthCode("acctbase", mPassword, true);
			// With no auth code there is no request; the failure is reported at once.
			if(strCode == null)
			{
				sendMsg(MSG_GET_ACCOUNT_INFO_FAILED);
			}
			else
			{
				// Only the phone number is URL-encoded; the platform and code go in as given.
				String urlStr = "http://www.service-host.example/auth.ashx?ver=1&plat=" + mPlatform + "&opt=q&id=" + URLEncoder.encode(mPhone) + "&code=" + strCode;
				URL url = null;
				try
				{
					url = new URL(urlStr);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				InputStream is = null;
				try
				{
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	                conn.setRequestMethod("GET");
	                conn.setConnectTimeout(1000 * 60);//1 minutes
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
	    			
	    			try{
	    				JSONObject mResponseObject = new JSONObject(result);
	    				String strContactName = mResponseObject.getString("DisplayName");
	    				String strAddress = mResponseObject.getString("Address");
	    				String strContactPhone = mResponseObject.getString("ContactPhone");
	
	    				// The values are committed before success is posted, so receivers of the
	    				// broadcast can read the new values.
	    				editor.putString("ContactName", strContactName);
	    				editor.putString("Address", strAddress);
	    				editor.putString("ContactPhone", strContactPhone);
	    				editor.commit();
	    				sendMsg(MSG_GET_ACCOUNT_INFO_SUCCEED);
	    			}
	    			catch(Exception e)
	    			{
	    				e.printStackTrace();
	    				sendMsg(MSG_GET_ACCOUNT_INFO_FAILED);
	    			}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sendMsg(MSG_GET_ACCOUNT_INFO_FAILED);
				}
				finally
				{
					if(is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}	
			}
		}
	}
	
	/**
	 * Uses the same request shape as the account lookup, but its code is built from "login", and
	 * it succeeds only when the reply's Code is 200.
	 */
	private class LoginThread extends Thread
	{
		private String mPhone;
		private String mPassword;
		private String mPlatform;
		
		public LoginThread(String phone, String pwd, String plat)
		{
			mPhone = phone;
			mPassword = pwd;
			mPlatform = plat;
		}
		
		@Override
		public void run()
		{
			super.run();
			String strCode = Util.getAuthCode("login", mPassword, true);
			if(strCode == null)
			{
				sendMsg(MSG_LOGIN_FAILED);
			}
			else
			{
				String urlStr = "http://www.service-host.example/auth.ashx?ver=1&plat=" + mPlatform + "&opt=q&id=" + URLEncoder.encode(mPhone) + "&code=" + strCode;
				URL url = null;
				try
				{
					url = new URL(urlStr);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				InputStream is = null;
				try
				{
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	                conn.setRequestMethod("GET");
	                conn.setConnectTimeout(1000 * 60);//1 minutes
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
	    			
	    			try{
	    				JSONObject mResponseObject = new JSONObject(result);
	    				int nCode = mResponseObject.getInt("Code");
	    				if(nCode == 200)
	    				{
	    					// These must be stored before success is posted, because the push
	    					// thread builds its handshake from Util.userAccount and Util.userPwd.
	    					Util.userAccount = mPhone;
	    					Util.userPwd = mPassword;
	    					
	    					sendMsg(MSG_LOGIN_SUCCEED);
	    				}
	    				else
	    				{
	    					sendMsg(MSG_LOGIN_FAILED);
	    				}
	    			}
	    			catch(Exception e)
	    			{
	    				e.printStackTrace();
	    				sendMsg(MSG_LOGIN_FAILED);
	    			}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sendMsg(MSG_LOGIN_FAILED);
				}
				finally
				{
					if(is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}	
			}
		}
	}
	
	/**
	 * Fetches the push server address into Util.pushIP, then releases any waiting connect threads.
	 */
	private class GetPushSvrThread extends Thread
	{
		public GetPushSvrThread()
		{
			
		}
		
		@Override
		public void run()
		{
			super.run();
			String urlStr = "http://push.service-host.example/api.ashx?ver=1&opt=get_pushsvr";
			URL url = null;
			try
			{
				url = new URL(urlStr);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			InputStream is = null;
			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(1000 * 60);//1 minutes
                is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			byte[] buffer = new byte[2048];
    			int len = 0;

    			while ((len = is.read(buffer)) > 0)
    			{
    				bos.write(buffer, 0, len);
    			}
    			bos.flush();
    			String result = bos.toString("UTF-8");
    			bos.close();
    			
    			try{
    				JSONObject json = new JSONObject(result);
    				Util.pushIP = json.getString("Ip");
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				// Placed in finally so that connect threads stop waiting even when the request or
				// parsing failed.
				bGetPushServerIpDone = true;
			}
		}
	}
	
	private class ConnectPushSvrThread extends Thread
	{
		public ConnectPushSvrThread()
		{
			
		}
		
		@Override
		public void run()
		{
			super.run();
			// Polls once a second until the address fetch has finished.
			while(!bGetPushServerIpDone)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			OutputStream os = null;
			InputStream is = null;
			Log.d("dev debug log", "connect push server.");
			try
			{
				socket = new Socket(Util.pushIP, Util.pushPort);
				// A timeout of 0 blocks reads with no limit; only a server close, a shutdown or an
				// error ends a read.
				socket.setSoTimeout(0);
				socket.setKeepAlive(true);
				os = socket.getOutputStream();
				is = socket.getInputStream();
				// Cleared after the socket is up, so a flag left by an earlier logout or destroy
				// does not stop this new connection's loop.
				bDisConnectPushServer = false;
				
				//send user info to push server, and wait for the response
				JSONObject obj = new JSONObject();
				obj.put("Name", Util.userAccount);
				obj.put("Code", Util.getAuthCode("login", Util.userPwd, false));
				obj.put("ClientId", Util.clientID);
				
				String objStr = obj.toString();
				// The length passed is the byte count of the JSON in the platform default charset,
				// the same encoding getBytes uses.
				PushMessage pmInfo = new PushMessage((short) 20, (short) 1, objStr.getBytes().length, objStr);
				os.write(pmInfo.GetBytes());
				os.flush();
				
				//wait for info response from server
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] bufferHead = new byte[8];
				int headReadLen = 0;
				int headRespLen = 0;
				do
				{
					// A read may return fewer bytes than asked, so the loop keeps asking for the
					// rest; reads of 5 and then 3 bytes make up the 8-byte header.
					headReadLen = is.read(bufferHead, 0, 8 - headRespLen);
					if(headReadLen > 0)
					{
						bos.write(bufferHead, 0, headReadLen);
						headRespLen += headReadLen;
					}
					else
					{
						break;
					}
				} while(headRespLen != 8);
				
				short respCmd;
				DataInputStream dis = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray())));
				// Only the first short of the reply is used; if the stream ended before 2 bytes
				// arrived, readShort throws and the thread goes to its reconnect path.
				respCmd = dis.readShort();
				bos.close();
				
				// Any other reply skips the receive loop, so the thread goes straight to finally
				// and queues a reconnect.
				if(respCmd == 21)
				{

					//keep the socket open and wait to receive messages from server.
					while(!bDisConnectPushServer)
					{			
						//wait for msg header, 8 bytes
						bos = new ByteArrayOutputStream();
						bufferHead = new byte[8];
						headReadLen = 0;
						headRespLen = 0;
						do
						{
							headReadLen = is.read(bufferHead, 0, 8 - headRespLen);
							// Checking the flag here lets a logout or destroy stop the thread
							// between reads, not only between frames.
							if(headReadLen > 0  && !bDisConnectPushServer)
							{
								bos.write(bufferHead, 0, headReadLen);
								headRespLen += headReadLen;
							}
							else
							{
								break;
							}
						} while(headRespLen != 8);
						
						short cmd;
						int msgContentLen;
						// The header is read big-endian as a short command, a short version and an
						// int content length; a header cut short makes these reads throw, ending
						// the connection.
						dis = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray())));
						cmd = dis.readShort();
						//version, not used
						dis.readShort();
						msgContentLen = dis.readInt();
						
						
						PushMessage pushmsg = new PushMessage();
						pushmsg.SetMsgCmd(cmd);
						pushmsg.SetMsgContentLength(msgContentLen);
						
						bos.close();
						
						//if there is message content, wait for it.
						if(msgContentLen > 0)
						{
							// A length of zero or less skips this block, so the frame is posted
							// with no content.
							bos = new ByteArrayOutputStream();
							byte[] bufferContent = new byte[1024];
							int contentReadLen = 0;
							int contentRespLen = 0;
							do
							{			
								// Never asks for more than the bytes left in this frame, so the
								// next header stays in the stream; a 2500-byte body is read as
								// 1024, 1024 and 452.
								contentReadLen = is.read(bufferContent, 0, Math.min(bufferContent.length, msgContentLen - contentRespLen));
								if(contentReadLen > 0 && !bDisConnectPushServer)
								{
									bos.write(bufferContent, 0, contentReadLen);
									contentRespLen += contentReadLen;
								}
								else
								{
									break;
								}
							} while(contentRespLen != msgContentLen);
							pushmsg.SetMsgContent(bos.toByteArray());
							bos.close();
							//the connection ended inside the content: no whole message to post
							if(contentRespLen != msgContentLen)
							{
								break;
							}
						}
						
						// Each complete frame goes to the handler; the socket stays open for the
						// next frame.
						sendMsg(MSG_GET_PUSH_MESSAGE, pushmsg);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// getMessage can be null, which the logging call is not given.
				if(e.getMessage() != null)
				{
					Log.d("dev debug log", e.getMessage());
				}
			}
			finally
			{
				
				// The finally runs on every exit (refused connection, rejected handshake, end of
				// stream, logout or destroy) and closes the streams before the socket.
				Log.d("dev debug log", "push server disconnected.");
				if(os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				if(socket != null)
				{
					try
					{
						// Setting the field to null stops onDestroy and the logout branch from
						// shutting down a socket that is already closed; a reconnect message is
						// then queued for 5 seconds later.
						socket.close();
						socket = null;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				//try again after a pause, so that a refused or unreachable server is not hammered
				handler.sendEmptyMessageDelayed(MSG_RE_CONNECT_PUSH_SERVER, 5000);
			}
		}
	}
}
