/*
 * Shows service names with the cell at selectedIndex in orange and the rest in white. A tap on any
 * cell calls EventHandler.onItemSelected with its position. The adapter does not move the
 * highlight itself; the owner calls setSelectedIndex and refreshes the view.
 */
package com.brirolor.mrlife.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirolor.mrlife.R;

import java.util.List;
import java.util.Map;

/**
 * Grid of service names with one highlighted cell; a tap is reported to the EventHandler.
 */
public class ServiceListAdapter extends BaseAdapter {

	public interface EventHandler {
		void onItemSelected(int position);
	}

	private static final int COLOR_SELECTED = Color.rgb(0xFF, 0x99, 0x33);
	private static final int COLOR_NORMAL = Color.WHITE;

	private List<Map<String, Object>> data;
	/**
	 * Position of the highlighted cell; a value outside 0..count-1 leaves every cell white.
	 */
	private int selectedIndex;
	private EventHandler handler;
	private LayoutInflater inflater;

	public ServiceListAdapter(Activity activity, List<Map<String, Object>> list, int selectedIndex, EventHandler handler) {
		data = list;
		this.selectedIndex = selectedIndex;
		this.handler = handler;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Changes only the field; cells already drawn keep their colour until getView runs again, for
	 * example after notifyDataSetChanged.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.service_list_item, null);
			holder = new ViewHolder();
			holder.rlBg = vi.findViewById(R.id.rlBg);
			holder.tvServiceName = (TextView) vi.findViewById(R.id.tvServiceName);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		holder.tvServiceName.setText((String) data.get(position).get("name"));
		// Sets the colour in both cases, so a recycled cell does not keep an earlier highlight.
		holder.rlBg.setBackgroundColor(position == selectedIndex ? COLOR_SELECTED : COLOR_NORMAL);

		// A new listener is attached on every bind, because a recycled view may now stand for a
		// different position.
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.onItemSelected(position);
			}
		});

		return vi;
	}

	class ViewHolder {
		public View rlBg;
		public TextView tvServiceName;
	}
}
