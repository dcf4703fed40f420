/*
 * Binds order maps to rows holding an icon, a service name, a time and a status text. Rows are
 * recycled through a ViewHolder kept in the view's tag. The service-type number selects the icon,
 * and the order-status string, parsed as a number, indexes STATUS_TEXTS.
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

import java.util.List;
import java.util.Map;

/**
 * Rows of the user's orders: service type icon, service name, order time and status.
 */
public class OrderListAdapter extends BaseAdapter {

	/**
	 * Indexed by the order-status number, from 0 for submitted to 5 for finished, so reordering
	 * these entries changes which text each status shows.
	 */
	private static final int[] STATUS_TEXTS = {
		R.string.status_submitted,
		R.string.status_confirmed,
		R.string.status_refused,
		R.string.status_processing,
		R.string.status_on_delivery,
		R.string.status_finished
	};

	private List<Map<String, Object>> data;
	private LayoutInflater inflater;

	public OrderListAdapter(Activity activity, List<Map<String, Object>> list) {
		data = list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.order_list_item, null);
			holder = new ViewHolder();
			holder.imgServiceType = (ImageView) vi.findViewById(R.id.imgServiceType);
			holder.tvServiceName = (TextView) vi.findViewById(R.id.tvServiceName);
			holder.tvOrderTime = (TextView) vi.findViewById(R.id.tvOrderTime);
			holder.tvOrderStatus = (TextView) vi.findViewById(R.id.tvOrderStatus);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		Map<String, Object> mapItem = data.get(position);

		// The map must hold an Integer under "service-type", since it is unboxed here.
		int serviceType = (Integer) mapItem.get("service-type");
		if (serviceType == 1) {	// Home Furnishing
			holder.imgServiceType.setImageResource(R.drawable.home_furnishing_icon);
		} else if (serviceType == 2) {	// Housekeeping
			holder.imgServiceType.setImageResource(R.drawable.house_keeping_icon);
		} else if (serviceType == 3) {	// Home Appliances
			holder.imgServiceType.setImageResource(R.drawable.home_appliances_icon);
		} else {
			holder.imgServiceType.setImageDrawable(null);
		}

		holder.tvServiceName.setText((String) mapItem.get("service-name"));
		holder.tvOrderTime.setText((String) mapItem.get("order-time"));

		// Starts at -1 so that a failed parse falls outside the table. For example, "3" shows the
		// processing text, while "7", "x" or a missing value shows an empty status.
		int status = -1;
		try {
			status = Integer.parseInt((String) mapItem.get("order-status"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// The range check keeps an out-of-range number from indexing past the six texts.
		if (status >= 0 && status < STATUS_TEXTS.length) {
			holder.tvOrderStatus.setText(STATUS_TEXTS[status]);
		} else {
			holder.tvOrderStatus.setText("");
		}

		return vi;
	}

	class ViewHolder {
		public ImageView imgServiceType;
		public TextView tvServiceName;
		public TextView tvOrderTime;
		public TextView tvOrderStatus;
	}
}
