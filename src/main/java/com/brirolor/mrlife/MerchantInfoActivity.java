/*
 * Shows a merchant's details, taken from the launching Intent's extras, and runs an auto-advancing
 * image carousel. onCreate fills the text views and logo and parses the "image-id-array" JSON
 * string into listMerchantImages. It then posts MSG_SHOW_RESTAURANT_IMAGES so the handler builds
 * one page view and one guide dot per id and installs a PagerAdapter. A Timer then fires every 3
 * seconds after a 5 second delay and posts MSG_SWITCH_RESTAURANT_IMAGES, so paging runs on the
 * main thread until onDestroy cancels the timer. MyOnPageChangeListener keeps the highlighted dot
 * in step with the page through oldItem.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirolor.mrlife.ui.DisplayUtil;
import com.brirolor.mrlife.ui.ImageLoader2;
import com.brirolor.mrlife.util.DownMerchantThumbParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class MerchantInfoActivity extends Activity implements View.OnClickListener{
	private Intent activityIntent;
	
	private boolean bShowRestaurantDesc=true;
	private boolean bShowRestaurantContact=false;
	private RelativeLayout btnBack;
	private TextView tvMerchantName,tvMerchantAddress,tvMerchantDesc;
	private ImageView imgMerchantLogo;
	private LinearLayout llMerchantDesc,llMerchantContact,llGuideDot;
	private LinearLayout llMerchantDetailContact;
	private ImageView imgMerchantContact;
	private TextView tvMerchantPhone,tvMerchantDetailAddress;
	private Button btnCall;
	
	private ViewPager mVPMerchantImages;
	public ImageLoader2 imageLoaderMerchant;
	
	private List<Integer> listMerchantImages=new ArrayList<Integer>();
	public static final int MSG_SWITCH_RESTAURANT_IMAGES = 0;
	public static final int MSG_SHOW_RESTAURANT_IMAGES = 1;
	/**
	 * Index of the dot currently drawn as selected; it starts at 0 to match the first dot built in
	 * MSG_SHOW_RESTAURANT_IMAGES.
	 */
	private int oldItem = 0;
	/**
	 * Runs ImageSwitchTimerTask on its own background thread, which is why the task only posts a
	 * message instead of touching the ViewPager.
	 */
	private Timer timerImageSwitch=new Timer();
	
	
	/**
	 * Hands work to the main-thread handler, so it can be called from the timer thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SWITCH_RESTAURANT_IMAGES:
     			// Advances one page and wraps after the last one: with 3 images the pages go 0, 1,
     			// 2, 0. With one image nothing moves.
     			int size = listMerchantImages.size();
     			if (size>1){
     				int i = mVPMerchantImages.getCurrentItem();
         			if (i<=(size-2)){
         		 		mVPMerchantImages.setCurrentItem(i+1);
         			}
     				else if (i == (size-1)) {
         		 		// 如果是最后一个 就跳到首页
         				mVPMerchantImages.setCurrentItem(0);
         			}
     			}
    			break;
    		case MSG_SHOW_RESTAURANT_IMAGES:


	     		final ArrayList<View> viewsRestaurant = new ArrayList<View>();
	     		// Clears earlier dots so that a repeated show message does not stack a second row
	     		// of dots.
	     		llGuideDot.removeAllViews();
				for (int i=0;i<listMerchantImages.size();i++){
					// The first dot gets the plain shape and the others get the press shape with
					// 16dp left padding; onPageSelected swaps these same two shapes, so here the
					// plain shape marks the current page.
					if(i==0){
						ImageView imgDot = new ImageView(MerchantInfoActivity.this);
						imgDot.setImageResource(R.drawable.shape_home_guide_message_oval);
						llGuideDot.addView(imgDot);
					}
					else{
						//Guide Dot
						ImageView imgDot = new ImageView(MerchantInfoActivity.this);
						imgDot.setImageResource(R.drawable.shape_home_guide_message_oval_press);
						int margin = DisplayUtil.dip2Px(MerchantInfoActivity.this, 16);
						imgDot.setPadding(margin,0,0,0);  //设置每个小圆点距离左边或者右边的距离
						llGuideDot.addView(imgDot);	
					}
					
					ImageView imgRestaurant = new ImageView(MerchantInfoActivity.this);
					imgRestaurant.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					imgRestaurant.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					int imgId = listMerchantImages.get(i);
					// Ids of 0 or less leave the page as an empty ImageView; the merchant id falls
					// back to 0 when the extra is absent.
					if (imgId>0){
						int mid = activityIntent.getIntExtra("merchant-id", 0); 
						DownMerchantThumbParam param=new DownMerchantThumbParam();
						param.setMerchantID(mid);
						param.setThumbId(imgId);
						imageLoaderMerchant.DisplayImage(imgRestaurant, param);
					}
					
					viewsRestaurant.add(imgRestaurant);
				}
	     		// Serves the prebuilt views: instantiateItem adds the view at that position and
	     		// returns the view itself as the page key, so isViewFromObject compares by
	     		// identity and destroyItem removes the same view.
	     		PagerAdapter mAdPagerAdapter = new PagerAdapter() {
						
						@Override
						public boolean isViewFromObject(View arg0, Object arg1) {
							return arg0 == arg1;
						}
						
						@Override
						public int getCount() {
							return viewsRestaurant.size();
						}
						
						@Override
						public void destroyItem(View container, int position, Object object) {
							((ViewPager) container).removeView(viewsRestaurant.get(position));
						}

						@Override
						public Object instantiateItem(View container, int position) {
							((ViewPager) container).addView(viewsRestaurant.get(position));
							return viewsRestaurant.get(position);
						}
					};
				mVPMerchantImages.setAdapter(mAdPagerAdapter);
    			break;
    		default:
    			break;
    		}
		}
	};
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			((ImageView) (llGuideDot.getChildAt(oldItem)))
					.setImageResource(R.drawable.shape_home_guide_message_oval_press);
			((ImageView) (llGuideDot.getChildAt(position)))
					.setImageResource(R.drawable.shape_home_guide_message_oval);
			oldItem = position;
		}
	}
	
	private class ImageSwitchTimerTask extends TimerTask{
		@Override
		public void run() {
			sendMsg(MSG_SWITCH_RESTAURANT_IMAGES);
		}
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.merchant_info);
        
        activityIntent = getIntent();
        imageLoaderMerchant=new ImageLoader2(this);
        
        btnBack=(RelativeLayout)findViewById(R.id.back_rl);
        btnBack.setOnClickListener(this);
        
        tvMerchantName=(TextView)findViewById(R.id.tvMerchantName);
        imgMerchantLogo=(ImageView)findViewById(R.id.imgMerchantLogo);
        
        tvMerchantAddress=(TextView)findViewById(R.id.tvMerchantAddress);
        mVPMerchantImages=(ViewPager)findViewById(R.id.vpMerchantImages);
    	mVPMerchantImages.setOnPageChangeListener(new MyOnPageChangeListener());
    	
    	llGuideDot=(LinearLayout)findViewById(R.id.guideDotLL);
    	
        llMerchantDesc=(LinearLayout)findViewById(R.id.merchant_desc_ll);
        llMerchantDesc.setOnClickListener(this);
        tvMerchantDesc=(TextView)findViewById(R.id.tvMerchantDesc);
        

        llMerchantContact=(LinearLayout)findViewById(R.id.merchant_contact_ll);
        llMerchantContact.setOnClickListener(this);
        
        llMerchantDetailContact=(LinearLayout)findViewById(R.id.merchant_detail_contact_ll);
    	tvMerchantPhone=(TextView)findViewById(R.id.tvMerchantPhone);
    	btnCall=(Button)findViewById(R.id.btnCall);
    	btnCall.setOnClickListener(this);
    	
    	tvMerchantDetailAddress=(TextView)findViewById(R.id.tvMerchantDetailAddress);
    	
    	
		tvMerchantName.setText(activityIntent.getStringExtra("merchant-name"));
		String strDesc = activityIntent.getStringExtra("merchant-desc");
		// An empty description is shown as R.string.none instead of blank text.
		if(strDesc.equals("")){
			tvMerchantDesc.setText(R.string.none);
		}
		else{
			tvMerchantDesc.setText(strDesc);
		}
		tvMerchantPhone.setText(activityIntent.getStringExtra("merchant-phone"));
		tvMerchantAddress.setText(activityIntent.getStringExtra("merchant-address"));
		tvMerchantDetailAddress.setText(activityIntent.getStringExtra("merchant-address"));


		int thumbId = activityIntent.getIntExtra("thumb_id", 0); 
		if (thumbId>0){
			DownMerchantThumbParam param=new DownMerchantThumbParam();
			param.setMerchantID(activityIntent.getIntExtra("merchant-id", 0));
			param.setThumbId(thumbId);
			imageLoaderMerchant.DisplayImage(imgMerchantLogo, param);
		}
		
		
		// Expects a JSON array of integer image ids. A JSONException is only logged, and any ids
		// added before it stay in the list.
		String imgArray = activityIntent.getStringExtra("image-id-array"); 
		try {
			JSONArray jsonArray=new JSONArray(imgArray);
			if (jsonArray!=null){
				int arraySize=jsonArray.length();
				if (arraySize!=0){
					for (int i=0;i<arraySize;i++){
						listMerchantImages.add(jsonArray.getInt(i));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The carousel and timer start only when at least one id was parsed: the first switch
		// comes at 5000 ms, then one every 3000 ms.
		if (listMerchantImages.size()>0){
			sendMsg(MSG_SHOW_RESTAURANT_IMAGES);
			timerImageSwitch.schedule(new ImageSwitchTimerTask(), 5000, 3000);
		}

    }
    

	@Override
	public void onClick(View v) {
		int id = v.getId();
	    switch(id) {
	    case R.id.back_rl:
		    finish();
		    break;
	    case R.id.btnCall:
			// Spaces are stripped before dialing, so "123 456" becomes "tel:123456"; ACTION_CALL
			// places the call directly rather than opening the dialer.
			String phone=tvMerchantPhone.getText().toString().replaceAll(" ","");
	        Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phone));
	        startActivity(intent);
	        break;
		default:
			break;	    	
		}
	}

	
	@Override
	public void onBackPressed() {
		// Routes the back key through the back_rl branch of onClick, which calls finish().
		this.onClick(btnBack);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer thread so no switch messages reach the handler after the activity is
		// gone.
		timerImageSwitch.cancel();
		super.onDestroy();
	}
	
}
