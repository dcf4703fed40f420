/*
 * Lets the user choose one service from a category, fill in a date, a half-hour slot, an address,
 * contact details and an optional quantity, and then passes all of it to ServiceConfirmActivity.
 * Services are read from DBHelper first. If that returns none, GetAllServicesThread downloads
 * them, fills serviceList and posts a code to handler, which builds the grid on the main thread.
 * serviceTempList is what the grid shows, and onItemSelected either toggles between a short and a
 * full view of it or records the chosen service. listTime holds the slots offered for the date in
 * edDate: initDateAndTime fills it at start, updateTime refills it after a date is picked, and
 * buildTimeDialog reads it.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.mrlife.ui.ServiceListAdapter;
import com.brirolor.mrlife.util.DBHelper;
import com.brirolor.mrlife.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDetailsActivity extends Activity implements View.OnClickListener, ServiceListAdapter.EventHandler {
	
	private RelativeLayout btnBack;
	private TextView tvTitle;
	
	private GridView gvServices;
	
	private Button btnOK;
	
	private EditText edDate;
	
	private EditText edTime;
	
	private EditText edAddress;
	
	private EditText edContact;
	
	private EditText edName;
	
	private EditText edNum;
	
	private TextView tvUnit;
	
	private LinearLayout llNum;
	
	private EditText edComment;
	
	/**
	 * Category id read from the "service-type" extra; the values 1, 2 and 3 choose the title, and
	 * the same id goes to the database query, the download thread and the confirmation screen.
	 */
	private int serviceType;
	
	private SharedPreferences sp;
	
	private DBHelper dbHelper;
	
	/**
	 * Every service of the category, each a map with keys "sid", "name" and "unit";
	 * serviceSelectedIndex is an index into this list.
	 */
	private List<Map<String, Object>> serviceList = new ArrayList<Map<String, Object>>();
	
	/**
	 * Cells shown in the grid. With up to nine services this is the same list object as
	 * serviceList; with more it is a separate list of a leading part of serviceList plus a
	 * trailing toggle entry whose sid is 0.
	 */
	private List<Map<String, Object>> serviceTempList = new ArrayList<Map<String, Object>>();
	
	private ServiceListAdapter adapter;
	
	/**
	 * Stays -1 until a service is tapped, and the OK button refuses to continue while it is -1.
	 */
	private int serviceSelectedIndex = -1;
	
	/**
	 * Index into listTime of the radio item last tapped in the time dialog.
	 */
	private int timeSelectedIndex = -1;
	
	/**
	 * Slot strings offered for the date currently in edDate, earliest first; every branch that
	 * fills it adds at least one slot.
	 */
	private List<String> listTime = new ArrayList<String>();
	
	
	/**
	 * Result codes that GetAllServicesThread sends to handler through sendMsg.
	 */
	public static final int MSG_NO_SERVICES = 0;
	
	public static final int MSG_GET_SERVICES_SUCCEED = 1;
	
	public static final int MSG_GET_SERVICE_FAILED = 2;
	
	
	/**
	 * Built during field initialisation, so it belongs to the thread that creates the activity,
	 * the main thread; the download thread goes through it so that grid and toast changes run on
	 * the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_NO_SERVICES:
				Toast.makeText(ServiceDetailsActivity.this, R.string.no_service, Toast.LENGTH_SHORT).show();
				break;
			case MSG_GET_SERVICES_SUCCEED:

				// Same trimming as in onCreate: with 12 services the grid gets the first 8 plus a
				// "more" cell, 9 cells in all; with 9 or fewer every service is shown and no
				// toggle is added.
				int serviceNum = serviceList.size();
				
    			if (serviceNum > 0) {
    				
    				if (serviceNum > 9) {
    					
    					for (int i = 0; i < 8; i++) {
    						
    						serviceTempList.add(serviceList.get(i));
    					}
    					
    					Map<String, Object> mapItem = new HashMap<String, Object>();
        				
        				mapItem.put("sid", 0);
        				mapItem.put("name", getString(R.string.more));
        				
        				serviceTempList.add(mapItem);
    				}
    				else {
    					
    					serviceTempList = serviceList;
    				}
    				
    				adapter = new ServiceListAdapter(ServiceDetailsActivity.this, serviceTempList, serviceSelectedIndex, ServiceDetailsActivity.this);
        			
        			gvServices.setAdapter(adapter);
    			}
    			
    			break;
    			
			case MSG_GET_SERVICE_FAILED:
				Toast.makeText(ServiceDetailsActivity.this, R.string.get_service_failed, Toast.LENGTH_SHORT).show();
				break;
			}
			
			super.handleMessage(msg);
		}
	};

	/**
	 * Called from the download thread; it only queues the code for handler.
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
		setContentView(R.layout.service_detail);
		
		sp = getSharedPreferences("config", MODE_PRIVATE);
		dbHelper = DBHelper.getInstance(this);
		
		// Falls back to 0 when the extra is absent, and then none of the three titles is set.
		serviceType = getIntent().getIntExtra("service-type", 0);
		
		btnBack = (RelativeLayout)findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		
		if (serviceType == 1) {
			tvTitle.setText(getString(R.string.home_furnishing));
		}
		else if (serviceType == 2) {
			tvTitle.setText(getString(R.string.house_keeping));
		}
		else if (serviceType == 3) {
			tvTitle.setText(getString(R.string.home_appliances));
		}
		
		gvServices = (GridView)findViewById(R.id.gvServices);
		
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		
		// Local lookup first; the network is used only when it yields no rows, in the else branch
		// below.
		serviceList = dbHelper.getServices(serviceType);
		
		int serviceNum = serviceList.size();
		
		if (serviceNum > 0) {
			
			if (serviceNum > 9) {
				
				for (int i = 0; i < 8; i++) {
					
					serviceTempList.add(serviceList.get(i));
				}
				
				Map<String, Object> mapItem = new HashMap<String, Object>();
				
				mapItem.put("sid", 0);
				mapItem.put("name", getString(R.string.more));
				
				serviceTempList.add(mapItem);
			}
			else {
				
				serviceTempList = serviceList;
			}
			
			// The adapter receives the current selection, -1 at this point, so no cell starts
			// highlighted.
			adapter = new ServiceListAdapter(this, serviceTempList, serviceSelectedIndex, this);
			
			gvServices.setAdapter(adapter);
		}
		else {
			
			new GetAllServicesThread(serviceType).start();
		}
		
		edDate = (EditText)findViewById(R.id.edDate);
		edDate.setOnClickListener(this);
		
		edTime = (EditText)findViewById(R.id.edTime);
		edTime.setOnClickListener(this);
		
		// Has to run after edDate and edTime are looked up, because it writes the default date and
		// slot into them.
		initDateAndTime();
		
		edAddress = (EditText)findViewById(R.id.edAddress);
		// Prefills address, phone and name from the "config" preferences, or leaves them empty
		// when nothing is stored.
		edAddress.setText(sp.getString("Address", ""));
		
		edContact = (EditText)findViewById(R.id.edContact);
		edContact.setText(sp.getString("ContactPhone", ""));
		
		edName = (EditText)findViewById(R.id.edName);
		edName.setText(sp.getString("ContactName", ""));
		
		llNum = (LinearLayout)findViewById(R.id.ll_num);
		// The quantity row stays hidden until a service with a non-empty unit is selected in
		// onItemSelected.
		llNum.setVisibility(View.GONE);
		
		edNum = (EditText)findViewById(R.id.edNum);
		edNum.setText("1");
		
		tvUnit = (TextView)findViewById(R.id.tvUnit);
		
		edComment = (EditText)findViewById(R.id.edComment);
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		switch (id) {
		case R.id.back_rl:
			finish();
			break;
		case R.id.btnOK:
			
			// A user who is not logged in is sent to the login screen, and the form keeps its
			// contents, so OK has to be pressed again afterwards.
			if (!Util.logined) {
				
				Intent it = new Intent(this, LoginActivity.class);
				
				startActivity(it);
				
				break;
			}
			
			// The checks run in order: service, then address, then phone, then name. Only the
			// first missing field is reported, and nothing is sent until all four are filled.
			if (serviceSelectedIndex == -1) {
				
				showMessage(R.string.select_service);				
				break;			
			}
			
			String strAddress = edAddress.getText().toString();
			
			if (strAddress.equals("")) {
				
				showMessage(R.string.input_address);
				break;
			}
			
			String strContact = edContact.getText().toString();
			
			if (strContact.equals("")) {
				
				showMessage(R.string.input_contact);
				break;
			}
			
			String strName = edName.getText().toString();
			
			if (strName.equals("")) {
				
				showMessage(R.string.input_name);
				break;
			}
			
			Map<String, Object> mapItem = serviceList.get(serviceSelectedIndex);
			
			// An empty unit means the service is not counted, so "num" is sent as an empty string
			// whatever edNum holds.
			String strUnit = (String)mapItem.get("unit");
			
			String strNum = "";
			
			if (!strUnit.equals("")) {
				
				strNum = edNum.getText().toString();
			}
			
			String strComment = edComment.getText().toString();
			
			String strDate = edDate.getText().toString();
			String strTime = edTime.getText().toString();
			
			int serviceID = (Integer)mapItem.get("sid");
			String strServiceName = (String)mapItem.get("name");
			
			Intent it = new Intent(this, ServiceConfirmActivity.class);
			
			it.putExtra("service-type", serviceType);
			
			it.putExtra("sid", serviceID);
			it.putExtra("service-name", strServiceName);
			
			it.putExtra("date", strDate);
			it.putExtra("time", strTime);
			
			it.putExtra("address", strAddress);
			it.putExtra("contact", strContact);
			it.putExtra("name", strName);
			
			it.putExtra("num", strNum);
			it.putExtra("unit", strUnit);
			
			it.putExtra("comment", strComment);
			
			// Request code 1 is the value onActivityResult checks for.
			startActivityForResult(it, 1);
			
			break;
		case R.id.edDate:
			
			// Goes through the Activity's managed dialogs, so onCreateDialog builds the date
			// picker on the first call and the same dialog object is shown again on later calls.
			showDialog(DATE_DIALOG);  
			break;
		case R.id.edTime:
			buildTimeDialog();
			break;
		}
	}
	
	/**
	 * Closes this form only when the confirmation screen started with request code 1 finishes with
	 * RESULT_OK; any other result leaves the filled form in place.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			
			finish();
		}
	}

	public void showMessage(int resid) {
		Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Chooses the earliest bookable date and slot from the clock. There are 12 half-hour slots,
	 * 09:00–12:00 and 14:00–17:00. From 16:00 on, today is over, so the date becomes tomorrow with
	 * all 12 slots. From 11:00 to 12:59 only the 6 afternoon slots remain. Before 08:00 all 12
	 * slots are offered. Otherwise the time is rounded down to the half hour and one hour is
	 * added: at 14:40 this gives 14:30, then 15:30, so the slots are 15:30-16:00, 16:00-16:30 and
	 * 16:30-17:00.
	 */
	public void initDateAndTime() {
		
		listTime.clear();
		
		Calendar cal = Calendar.getInstance();
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		
		if (hour >= 16) {			
			Calendar cal1 = Calendar.getInstance();
			// Calendar carries the extra day into the next month or year, so the last day of a
			// month gives day 1 of the next one.
			cal1.add(Calendar.DAY_OF_MONTH, 1);			
			// The date is written as year-month-day without zero padding, with 1 added because
			// Calendar.MONTH counts from 0.
			String strDate = cal1.get(Calendar.YEAR) + "-"
                    + (cal1.get(Calendar.MONTH) + 1) + "-" + cal1.get(Calendar.DAY_OF_MONTH);
			edDate.setText(strDate);
			
			edTime.setText("09:00-09:30");
			
			listTime.add("09:00-09:30");
			listTime.add("09:30-10:00");
			listTime.add("10:00-10:30");
			listTime.add("10:30-11:00");
			listTime.add("11:00-11:30");
			listTime.add("11:30-12:00");
			listTime.add("14:00-14:30");
			listTime.add("14:30-15:00");
			listTime.add("15:00-15:30");
			listTime.add("15:30-16:00");
			listTime.add("16:00-16:30");
			listTime.add("16:30-17:00");			
		}
		else if (hour >= 11 && hour < 13) {
			
			String strDate = cal.get(Calendar.YEAR) + "-"
                    + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
			
			edDate.setText(strDate);
			
			edTime.setText("14:00-14:30");
			
			listTime.add("14:00-14:30");
			listTime.add("14:30-15:00");
			listTime.add("15:00-15:30");
			listTime.add("15:30-16:00");
			listTime.add("16:00-16:30");
			listTime.add("16:30-17:00");			
		}
		else {			
			String strDate = cal.get(Calendar.YEAR) + "-"
                    + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
			
			edDate.setText(strDate);
			
			// The minute matters only in the branches below, where it decides between the two
			// slots that follow the current hour.
			int minute = cal.get(Calendar.MINUTE);
			
			// Hours 11 and 12 are already handled above, so this chain covers hours 0–10 and
			// 13–15, and every hour of the day reaches exactly one branch.
			if (hour < 8) {
				
				edTime.setText("09:00-09:30");
				
				listTime.add("09:00-09:30");
				listTime.add("09:30-10:00");
				listTime.add("10:00-10:30");
				listTime.add("10:30-11:00");
				listTime.add("11:00-11:30");
				listTime.add("11:30-12:00");
				listTime.add("14:00-14:30");
				listTime.add("14:30-15:00");
				listTime.add("15:00-15:30");
				listTime.add("15:30-16:00");
				listTime.add("16:00-16:30");
				listTime.add("16:30-17:00");				
			}
			else if (hour == 8) {
				
				if (minute < 30) {
					
					edTime.setText("09:00-09:30");
					
					listTime.add("09:00-09:30");
					listTime.add("09:30-10:00");
					listTime.add("10:00-10:30");
					listTime.add("10:30-11:00");
					listTime.add("11:00-11:30");
					listTime.add("11:30-12:00");
					listTime.add("14:00-14:30");
					listTime.add("14:30-15:00");
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
				else {
					
					edTime.setText("09:30-10:00");
					
					listTime.add("09:30-10:00");
					listTime.add("10:00-10:30");
					listTime.add("10:30-11:00");
					listTime.add("11:00-11:30");
					listTime.add("11:30-12:00");
					listTime.add("14:00-14:30");
					listTime.add("14:30-15:00");
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
			}
			else if (hour == 9) {
				
				if (minute < 30) {
					
					edTime.setText("10:00-10:30");
					
					listTime.add("10:00-10:30");
					listTime.add("10:30-11:00");
					listTime.add("11:00-11:30");
					listTime.add("11:30-12:00");
					listTime.add("14:00-14:30");
					listTime.add("14:30-15:00");
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
				else {
					
					edTime.setText("10:30-11:00");
					
					listTime.add("10:30-11:00");
					listTime.add("11:00-11:30");
					listTime.add("11:30-12:00");
					listTime.add("14:00-14:30");
					listTime.add("14:30-15:00");
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
			}
			else if (hour == 10) {
				
				if (minute < 30) {
					
					edTime.setText("11:00-11:30");
					
					listTime.add("11:00-11:30");
					listTime.add("11:30-12:00");
					listTime.add("14:00-14:30");
					listTime.add("14:30-15:00");
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
				else {
					
					edTime.setText("11:30-12:00");
					
					listTime.add("11:30-12:00");
					listTime.add("14:00-14:30");
					listTime.add("14:30-15:00");
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
			}
			else if (hour == 13) {
				
				if (minute < 30) {
					
					edTime.setText("14:00-14:30");
					
					listTime.add("14:00-14:30");
					listTime.add("14:30-15:00");
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
				else {
					
					edTime.setText("14:30-15:00");
					
					listTime.add("14:30-15:00");
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
			}
			else if (hour == 14) {
				
				if (minute < 30) {
					
					edTime.setText("15:00-15:30");
					
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
				else {
					
					edTime.setText("15:30-16:00");
					
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
			}
			else if (hour == 15) {
				
				if (minute < 30) {
					
					edTime.setText("16:00-16:30");
					
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
				else {
					
					edTime.setText("16:30-17:00");
					
					listTime.add("16:30-17:00");
				}
			}
		}
	}
	
	private static final int DATE_DIALOG = 1; 
	
	/**
	 * Only DATE_DIALOG has a dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) { 
		Dialog dialog = null; 
		switch (id) { 
		case DATE_DIALOG: 
			dialog = buildDateDialog(this);
			break; 
		default: 
			dialog = null; 
			break; 
		} 
		
		return dialog; 
	} 
	
	
	/**
	 * The picker opens on the date of the moment the dialog is first built. Its listener checks
	 * the chosen date against the clock again when the user confirms.
	 */
	private Dialog buildDateDialog(ServiceDetailsActivity activity) { 
		Calendar calendar = Calendar.getInstance();//get current date
		
		
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() { 
			
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) { 
				
				// The date is read at the moment of confirming, so a dialog that is left open past
				// midnight is checked against the new day.
				Calendar curCal = Calendar.getInstance();
				
				int curYear = curCal.get(Calendar.YEAR);
				int curMonth = curCal.get(Calendar.MONTH);
				int curDayofMonth = curCal.get(Calendar.DAY_OF_MONTH);
				
				boolean bDateValid = true;
				
				// This compares year, then month, then day. The picker's month is zero-based like
				// Calendar.MONTH, so both are on the same scale. Today counts as valid until 16:00;
				// from then on none of its slots is left, so the first valid date is tomorrow.
				if (year < curYear) {
					
					bDateValid = false;
				}
				else if (year == curYear) {
					
					if (month < curMonth) {
						
						bDateValid = false;
					}
					else if (month == curMonth) {
						
						if (dayOfMonth < curDayofMonth
								|| (dayOfMonth == curDayofMonth && curCal.get(Calendar.HOUR_OF_DAY) >= 16)) {
							
							bDateValid = false;
						}
					}
				}
				
				if (!bDateValid) {
					
					showMessage(R.string.select_valid_date);
				}
				else {
					
					// Written in the same unpadded format as initDateAndTime. The slots are then
					// rebuilt, because the date decides which slots remain.
					edDate.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
					
					updateTime(year, month, dayOfMonth);
				}
				
			} 
		}; 
		
		Dialog dialog = new DatePickerDialog(activity, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)); 
		
		return dialog; 

	}

	
	/**
	 * The index is reset to 0 because the radio list opens with item 0 checked; pressing OK
	 * without tapping a row keeps the first slot. The dialog has no cancel button, so closing it
	 * any other way leaves edTime as it was.
	 */
	private void buildTimeDialog() {
		
		timeSelectedIndex = 0;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_time);
		
		builder.setSingleChoiceItems(getTime(), 0, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            	timeSelectedIndex = which;
            } 
        });

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	edTime.setText(listTime.get(timeSelectedIndex));
            }     
        });
		
		builder.show();
	}

	/**
	 * Copies listTime in its current order into the array form that setSingleChoiceItems expects,
	 * so the radio positions match the listTime indexes that the OK button reads.
	 */
	private String[] getTime() {
		
		int size = listTime.size();
		
		String[] timeArray = new String[size];
		
		for (int i = 0; i < size; i++) {
			
			timeArray[i] = listTime.get(i);
		}
		
		return timeArray;
	}
	
	
	/**
	 * Rebuilds listTime for a date the listener has already accepted. Only today is checked
	 * against the clock, using the same rules as initDateAndTime but without moving the date. Any
	 * other accepted date is in the future and gets all 12 slots with 09:00-09:30 chosen.
	 */
	private void updateTime(int year, int month, int dayofmonth) {
		
		listTime.clear();
		
		Calendar curCal = Calendar.getInstance();
		
		int curYear = curCal.get(Calendar.YEAR);
		int curMonth = curCal.get(Calendar.MONTH);
		int curDayofMonth = curCal.get(Calendar.DAY_OF_MONTH);
		
		// Year, month and day are compared one after another. Any difference sends the code to one
		// of the three full-list branches at the end.
		if (year == curYear) {
			
			if (month == curMonth) {
				
				if (dayofmonth == curDayofMonth) {
					
					int hour = curCal.get(Calendar.HOUR_OF_DAY);
					
					if (hour >= 16) {			
						
						edTime.setText("09:00-09:30");
						
						listTime.add("09:00-09:30");
						listTime.add("09:30-10:00");
						listTime.add("10:00-10:30");
						listTime.add("10:30-11:00");
						listTime.add("11:00-11:30");
						listTime.add("11:30-12:00");
						listTime.add("14:00-14:30");
						listTime.add("14:30-15:00");
						listTime.add("15:00-15:30");
						listTime.add("15:30-16:00");
						listTime.add("16:00-16:30");
						listTime.add("16:30-17:00");			
					}
					else if (hour >= 11 && hour < 13) {			
						
						edTime.setText("14:00-14:30");
						
						listTime.add("14:00-14:30");
						listTime.add("14:30-15:00");
						listTime.add("15:00-15:30");
						listTime.add("15:30-16:00");
						listTime.add("16:00-16:30");
						listTime.add("16:30-17:00");			
					}
					else {			
						
						int minute = curCal.get(Calendar.MINUTE);
						
						if (hour < 8) {
							
							edTime.setText("09:00-09:30");
							
							listTime.add("09:00-09:30");
							listTime.add("09:30-10:00");
							listTime.add("10:00-10:30");
							listTime.add("10:30-11:00");
							listTime.add("11:00-11:30");
							listTime.add("11:30-12:00");
							listTime.add("14:00-14:30");
							listTime.add("14:30-15:00");
							listTime.add("15:00-15:30");
							listTime.add("15:30-16:00");
							listTime.add("16:00-16:30");
							listTime.add("16:30-17:00");				
						}
						else if (hour == 8) {
							
							if (minute < 30) {
								
								edTime.setText("09:00-09:30");
								
								listTime.add("09:00-09:30");
								listTime.add("09:30-10:00");
								listTime.add("10:00-10:30");
								listTime.add("10:30-11:00");
								listTime.add("11:00-11:30");
								listTime.add("11:30-12:00");
								listTime.add("14:00-14:30");
								listTime.add("14:30-15:00");
								listTime.add("15:00-15:30");
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
							else {
								
								edTime.setText("09:30-10:00");
								
								listTime.add("09:30-10:00");
								listTime.add("10:00-10:30");
								listTime.add("10:30-11:00");
								listTime.add("11:00-11:30");
								listTime.add("11:30-12:00");
								listTime.add("14:00-14:30");
								listTime.add("14:30-15:00");
								listTime.add("15:00-15:30");
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
						}
						else if (hour == 9) {
							
							if (minute < 30) {
								
								edTime.setText("10:00-10:30");
								
								listTime.add("10:00-10:30");
								listTime.add("10:30-11:00");
								listTime.add("11:00-11:30");
								listTime.add("11:30-12:00");
								listTime.add("14:00-14:30");
								listTime.add("14:30-15:00");
								listTime.add("15:00-15:30");
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
							else {
								
								edTime.setText("10:30-11:00");
								
								listTime.add("10:30-11:00");
								listTime.add("11:00-11:30");
								listTime.add("11:30-12:00");
								listTime.add("14:00-14:30");
								listTime.add("14:30-15:00");
								listTime.add("15:00-15:30");
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
						}
						else if (hour == 10) {
							
							if (minute < 30) {
								
								edTime.setText("11:00-11:30");
								
								listTime.add("11:00-11:30");
								listTime.add("11:30-12:00");
								listTime.add("14:00-14:30");
								listTime.add("14:30-15:00");
								listTime.add("15:00-15:30");
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
							else {
								
								edTime.setText("11:30-12:00");
								
								listTime.add("11:30-12:00");
								listTime.add("14:00-14:30");
								listTime.add("14:30-15:00");
								listTime.add("15:00-15:30");
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
						}
						else if (hour == 13) {
							
							if (minute < 30) {
								
								edTime.setText("14:00-14:30");
								
								listTime.add("14:00-14:30");
								listTime.add("14:30-15:00");
								listTime.add("15:00-15:30");
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
							else {
								
								edTime.setText("14:30-15:00");
								
								listTime.add("14:30-15:00");
								listTime.add("15:00-15:30");
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
						}
						else if (hour == 14) {
							
							if (minute < 30) {
								
								edTime.setText("15:00-15:30");
								
								listTime.add("15:00-15:30");
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
							else {
								
								edTime.setText("15:30-16:00");
								
								listTime.add("15:30-16:00");
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
						}
						else if (hour == 15) {
							
							if (minute < 30) {
								
								edTime.setText("16:00-16:30");
								
								listTime.add("16:00-16:30");
								listTime.add("16:30-17:00");
							}
							else {
								
								edTime.setText("16:30-17:00");
								
								listTime.add("16:30-17:00");
							}
						}
					}
					
				}
				else {
					
					edTime.setText("09:00-09:30");
						
					listTime.add("09:00-09:30");
					listTime.add("09:30-10:00");
					listTime.add("10:00-10:30");
					listTime.add("10:30-11:00");
					listTime.add("11:00-11:30");
					listTime.add("11:30-12:00");
					listTime.add("14:00-14:30");
					listTime.add("14:30-15:00");
					listTime.add("15:00-15:30");
					listTime.add("15:30-16:00");
					listTime.add("16:00-16:30");
					listTime.add("16:30-17:00");
				}
			}
			else {
				
				edTime.setText("09:00-09:30");
				
				listTime.add("09:00-09:30");
				listTime.add("09:30-10:00");
				listTime.add("10:00-10:30");
				listTime.add("10:30-11:00");
				listTime.add("11:00-11:30");
				listTime.add("11:30-12:00");
				listTime.add("14:00-14:30");
				listTime.add("14:30-15:00");
				listTime.add("15:00-15:30");
				listTime.add("15:30-16:00");
				listTime.add("16:00-16:30");
				listTime.add("16:30-17:00");
			}
		}
		else {
			
			edTime.setText("09:00-09:30");
			
			listTime.add("09:00-09:30");
			listTime.add("09:30-10:00");
			listTime.add("10:00-10:30");
			listTime.add("10:30-11:00");
			listTime.add("11:00-11:30");
			listTime.add("11:30-12:00");
			listTime.add("14:00-14:30");
			listTime.add("14:30-15:00");
			listTime.add("15:00-15:30");
			listTime.add("15:30-16:00");
			listTime.add("16:00-16:30");
			listTime.add("16:30-17:00");
		}
		
		
	}


	
	/**
	 * Downloads the services of one category with an HTTP GET off the main thread, as Android does
	 * not allow network access on the UI thread. It replaces the contents of serviceList and
	 * reports the outcome through sendMsg.
	 */
	private class GetAllServicesThread extends Thread {

		private int mCategoryId;
		
		public GetAllServicesThread(int cid) {
			
			mCategoryId = cid;
		}
		
		
		public void run() {
			
			super.run();
			
			String urlStr = "http://www.service-api.example/api.ashx?ver=1&opt=getsvr&catid=" + mCategoryId;
			
			URL url = null;
			
			InputStream is = null;
			
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			
			try {
				// If the URL did not parse, url is still null, so this call throws and the outer
				// catch reports MSG_GET_SERVICE_FAILED.
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				// Only the connection attempt is limited, to 60 seconds.
				conn.setConnectTimeout(60 * 1000);
				is = conn.getInputStream();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len = 0;
				// Reads 2048 bytes at a time until read returns -1 at the end of the stream. The
				// whole body is kept in memory and then decoded as UTF-8.
				while((len = is.read(buffer))>0) {
					bos.write(buffer,0,len);
				}
				bos.flush();
				
				String result = bos.toString("UTF-8");

				bos.close();
				
				// Cleared first so that the parsed rows replace any earlier contents instead of
				// being added after them.
				serviceList.clear();
				
				try {
					JSONArray services = new JSONArray(result);
					
					for (int i = 0; i < services.length(); i++) {
						
						JSONObject svrObject = services.getJSONObject(i);
						
						// getInt and getString throw when a key is missing or has the wrong type.
						// The inner catch then reports failure, and the rows parsed before that
						// point stay in serviceList.
						int serviceID = svrObject.getInt("Id");
						String serviceName = svrObject.getString("Name");
						String unit = svrObject.getString("Unit");
						
						Map<String, Object> mapItem = new HashMap<String, Object>();
						
						mapItem.put("sid", serviceID);
						mapItem.put("name", serviceName);
						mapItem.put("unit", unit);
						
						serviceList.add(mapItem);
					}
					
					// An empty array only shows the no-service toast, and the grid stays without
					// an adapter.
					if (services.length() > 0) {
						
						sendMsg(MSG_GET_SERVICES_SUCCEED);
					}
					else {
						
						sendMsg(MSG_NO_SERVICES);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					
					sendMsg(MSG_GET_SERVICE_FAILED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				
				sendMsg(MSG_GET_SERVICE_FAILED);
			}
			finally {
				
				try {
					if (is != null) {
						
						is.close();
					}							
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}


	/**
	 * Called by the adapter with a grid position. A tap on the trailing sid-0 entry switches the
	 * view: with 12 services, position 8 of the 9-cell view expands it to 12 services plus a
	 * collapse entry, and position 12 of that view collapses it back. Any other tap selects a
	 * service.
	 */
	@Override
	public void onItemSelected(int position) {
		
		int serviceTempNum = serviceTempList.size();
		
		// the last grid entry with sid 0 toggles between the short and the full service list
		if (position == serviceTempNum - 1) {
			
			Map<String, Object> mapItem = serviceTempList.get(position);
			
			int serviceID = (Integer)mapItem.get("sid");
			
			if (serviceID == 0) {
				
				String serviceName = (String)mapItem.get("name");
				
				// Which way to switch is decided by the entry's text, so the "more" and "packup"
				// strings must stay different.
				if (serviceName.equals(getString(R.string.more))) {
					
					serviceTempList.clear();
					
					for (int i = 0; i < serviceList.size(); i++) {
						
						serviceTempList.add(serviceList.get(i));
					}
					
					Map<String, Object> mapItem1 = new HashMap<String, Object>();
    				
    				mapItem1.put("sid", 0);
    				mapItem1.put("name", getString(R.string.packup));
    				
    				serviceTempList.add(mapItem1);
				}
				else {
					
					serviceTempList.clear();
					
					// The first 8 entries always exist here, because the toggle entry is only
					// created when serviceList has more than nine services.
					for (int i = 0; i < 8; i++) {
						
						serviceTempList.add(serviceList.get(i));
					}
					
					Map<String, Object> mapItem2 = new HashMap<String, Object>();
    				
    				mapItem2.put("sid", 0);
    				mapItem2.put("name", getString(R.string.more));
    				
    				serviceTempList.add(mapItem2);
				}
				
				// A new adapter is built for the new cell list and keeps the current selection
				// index, so the highlight survives the switch.
				adapter = new ServiceListAdapter(this, serviceTempList, serviceSelectedIndex, this);
				
				gvServices.setAdapter(adapter);
				
				return;
			}
		}
		
		// Grid positions for services match serviceList indexes, because both views list
		// serviceList in order starting at index 0. Tapping the cell that is already selected does
		// nothing.
		if (position != serviceSelectedIndex) {
			
			serviceSelectedIndex = position;
			
			adapter.setSelectedIndex(serviceSelectedIndex);
			
			adapter.notifyDataSetChanged();
			
			// The selected service's unit decides the quantity row: an empty unit hides it, and
			// any other value shows it with the unit as its label.
			String unit = (String)serviceList.get(serviceSelectedIndex).get("unit");
			
			if (unit.equals("")) {
				
				llNum.setVisibility(View.GONE);
			}
			else {
				
				llNum.setVisibility(View.VISIBLE);
				tvUnit.setText(unit);
			}
		}
	}
	
	
}
