/*
 * Feeds a list view with coupon rows, one per map in the given list. getView reuses recycled rows
 * through a ViewHolder and shows the name and title as given. It turns the start and end times
 * into a status text through StrToDate, GetDaysLeftStr and GetTotalDays. It sets the picture
 * through the shared ImageLoader when the thumb id is positive, or else from a bundled drawable
 * picked by service type.
 */
package com.brirolor.mrlife.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolor.mrlife.R;
import com.brirolor.mrlife.util.DownCouponThumbParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CouponsListAdapter extends BaseAdapter {

    private Activity activity;
    private List<Map<String, Object>> data;
    private static LayoutInflater inflater = null;
    /**
     * Built on the application context, yet its tasks cast each row's context to Activity, which
     * works because rows come from this activity's inflater.
     */
    public ImageLoader imageLoader;
    
    public CouponsListAdapter(Activity a, List<Map<String, Object>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// With no row to recycle, one is inflated and its child views are cached in the tag; a
    	// recycled row reuses the tag and skips the lookups.
    	View vi=convertView;
        ViewHolder holder;
        if(convertView==null)
        {
        	vi = inflater.inflate(R.layout.coupon_list_item, null);
            holder=new ViewHolder();
            holder.imgCoupon=(ImageView)vi.findViewById(R.id.imgCoupon);
            holder.tvMerchantName=(TextView)vi.findViewById(R.id.tvMerchantName);
            holder.tvDaysLeft=(TextView)vi.findViewById(R.id.tvDaysLeft);
            holder.tvCouponTitle=(TextView)vi.findViewById(R.id.tvCouponTitle);  
            
            vi.setTag(holder);
        }
        else
            holder=(ViewHolder)vi.getTag();
        
        Map<String, Object> mapItem = data.get(position);
                
        String merchantName = (String)mapItem.get("merchant-name");
        holder.tvMerchantName.setText(merchantName);
        
        String title = (String)mapItem.get("title");
        holder.tvCouponTitle.setText(title);
        
        String startTime = (String)mapItem.get("start-time");
        Date startDate = StrToDate(startTime);
        
        String endTime = (String)mapItem.get("end-time");
        Date endDate = StrToDate(endTime);
        
        // A time the server sent in another form leaves the days unknown.
        holder.tvDaysLeft.setText(startDate == null || endDate == null ? "" : GetDaysLeftStr(startDate, endDate));
        
        // Both are unboxed from Integer, so each map must hold Integer values under these keys, or
        // the cast or the unboxing throws.
        int thumbId = (Integer)mapItem.get("thumb-id");
        int couponId = (Integer)mapItem.get("coupon-id");
        
        // A positive thumb id hands the view to the loader, which may paint it later from a worker
        // thread; zero or a negative id uses a bundled picture instead.
        if (thumbId > 0) {
        	DownCouponThumbParam param = new DownCouponThumbParam();
            param.setCouponId(couponId);
            param.setThumbId(thumbId);
            imageLoader.DisplayImage(holder.imgCoupon, param);
        } else {
        	// Read only when there is no thumbnail: 1, 2, 3 and -1 each pick their own drawable,
        	// and any other value picks the default.
        	int serviceType = (Integer)mapItem.get("service-type");
        	if (serviceType == 1) {	// Home Furnishing
        		holder.imgCoupon.setImageResource(R.drawable.coupon_home_furnishing);
        	} else if (serviceType == 2) { // Housekeeping
        		holder.imgCoupon.setImageResource(R.drawable.coupon_house_keeping);
        	} else if (serviceType == 3) { // Home Appliances
        		holder.imgCoupon.setImageResource(R.drawable.coupon_home_appliances);
        	} else if (serviceType == -1) { // Building Material
        		holder.imgCoupon.setImageResource(R.drawable.coupon_building_material);
        	} else {
        		holder.imgCoupon.setImageResource(R.drawable.coupon_default);
        	}
        }                
        
        return vi;
    }
    class ViewHolder{
    	public ImageView imgCoupon;
    	public TextView tvMerchantName;
    	public TextView tvDaysLeft;
    	public TextView tvCouponTitle;
    }
    
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and returns null if the text does not match. GetTotalDays needs
     * non-null dates, so getView shows no days left then.
     */
    public Date StrToDate(String dateStr) {
		Date date = null;
		// A new formatter is made on each call; text without the time part, such as a bare date,
		// fails to parse and yields null.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT "));
		
		try {
			date = formatter.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
        return date;
    }
    
    /**
     * Counts calendar days from start's date to end's date, ignoring the time: the same day gives
     * 0 and an earlier end gives a negative number. Example: from day 364 of a 365-day year to day
     * 2 of the next year, 365-364 is 1, plus 2+1 is 4, and minus the final 1 is 3.
     */
    public int GetTotalDays(Date start, Date end) {
        // Only year, month and day are copied, read through the Date getters in the default time
        // zone; getYear counts from 1900, hence the offset.
        Calendar s = Calendar.getInstance();
        s.set(Calendar.YEAR, start.getYear() + 1900);
        s.set(Calendar.MONTH, start.getMonth());
        s.set(Calendar.DATE, start.getDate());

        Calendar e = Calendar.getInstance();
        e.set(Calendar.YEAR, end.getYear() + 1900);
        e.set(Calendar.MONTH, end.getMonth());
        e.set(Calendar.DATE, end.getDate());

        int totalValidDays = 0;

        if (s.get(Calendar.YEAR) < e.get(Calendar.YEAR)) {
            int yearStart = s.get(Calendar.YEAR);
            int yearEnd = e.get(Calendar.YEAR);

            Calendar tmp = Calendar.getInstance();
            tmp.set(Calendar.YEAR, yearStart);
            tmp.set(Calendar.MONTH, Calendar.DECEMBER);
            tmp.set(Calendar.DATE, 31);

            totalValidDays += tmp.get(Calendar.DAY_OF_YEAR) - s.get(Calendar.DAY_OF_YEAR);

            if ((yearEnd - yearStart) > 1) {
                for (int i = 1; i < (yearEnd - yearStart); i++) {
                    Calendar yearS = Calendar.getInstance();
                    yearS.set(Calendar.YEAR, yearStart + i);
                    yearS.set(Calendar.MONTH, Calendar.JANUARY);
                    yearS.set(Calendar.DATE, 1);

                    Calendar yearE = Calendar.getInstance();
                    yearE.set(Calendar.YEAR, yearStart + i);
                    yearE.set(Calendar.MONTH, Calendar.DECEMBER);
                    yearE.set(Calendar.DATE, 31);

                    totalValidDays += yearE.get(Calendar.DAY_OF_YEAR) - yearS.get(Calendar.DAY_OF_YEAR) + 1;
                }
            }

            // Together with the final -1, this adds exactly end's day of year: the step into the
            // first day of end's year plus the days after it.
            totalValidDays += e.get(Calendar.DAY_OF_YEAR) + 1;
        } else if (s.get(Calendar.YEAR) == e.get(Calendar.YEAR)) {
            totalValidDays += (e.get(Calendar.DAY_OF_YEAR) - s.get(Calendar.DAY_OF_YEAR) + 1);
        } else {
            totalValidDays = -1;
        }

        return totalValidDays - 1;
    }
    
    /**
     * Compares today with start and end by calendar day, and a start of today counts as started.
     * Example: with today on day 60 and the end on day 62, the count is 2, plus 1 is 3 days left;
     * an end of yesterday gives 0 and the ended text.
     */
    public String GetDaysLeftStr(Date start, Date end) {
    	String strDaysLeft = null;
    	
    	Date curDate = new Date(System.currentTimeMillis());
    	
    	int daysTilStartDate = GetTotalDays(start, curDate);
    	
    	if (daysTilStartDate < 0) {
    		strDaysLeft = activity.getString(R.string.not_start);
    	} else {
    		// The +1 counts today itself, so on the last valid day the text still says 1.
    		int daysLeft = GetTotalDays(curDate, end) + 1;
    		
    		if (daysLeft <= 0) {
    			strDaysLeft = activity.getString(R.string.ended);
    		} else {    			
    			strDaysLeft = daysLeft + " " + activity.getString(R.string.days_left);
    		} 
    	}
    	
        return strDaysLeft;
    }
}
