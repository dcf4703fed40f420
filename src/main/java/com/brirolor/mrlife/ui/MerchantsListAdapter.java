/*
 * Binds merchant maps to list rows and reuses each row's views through a ViewHolder kept in the
 * view's tag. A merchant with a thumbnail gets a DownMerchantThumbParam that the adapter's
 * ImageLoader2 uses to fill the row's image.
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
import com.brirolor.mrlife.util.DownMerchantThumbParam;

import java.util.List;
import java.util.Map;

/**
 * Adapter over merchant maps holding "id" and "thumb_id" (Integer), "merchant-name" and
 * "merchant-category".
 */
public class MerchantsListAdapter extends BaseAdapter {

	private List<Map<String, Object>> data;
	private LayoutInflater inflater;
	/**
	 * Public, so code that owns the adapter can reach the loader it uses.
	 */
	public ImageLoader2 imageLoader;

	public MerchantsListAdapter(Activity activity, List<Map<String, Object>> list) {
		data = list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader2(activity.getApplicationContext());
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
		// A new row is inflated only when there is nothing to recycle; a recycled row keeps its
		// holder in the tag.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.merchants_list_item, null);
			holder = new ViewHolder();
			holder.imgMerchantThumb = (ImageView) vi.findViewById(R.id.imgMerchantThumb);
			holder.tvMerchantName = (TextView) vi.findViewById(R.id.tvMerchantName);
			holder.tvMerchantCategory = (TextView) vi.findViewById(R.id.tvMerchantCategory);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		Map<String, Object> mapItem = data.get(position);

		holder.tvMerchantName.setText(String.valueOf(mapItem.get("merchant-name")));
		holder.tvMerchantCategory.setText(String.valueOf(mapItem.get("merchant-category")));

		// The map must hold an Integer under "thumb_id", since it is unboxed here.
		int thumbId = (Integer) mapItem.get("thumb_id");
		// A thumb ID of 0 or less means no image. Clearing the drawable in that case stops a
		// recycled row from still showing the previous merchant's picture.
		if (thumbId > 0) {
			DownMerchantThumbParam param = new DownMerchantThumbParam();
			param.setMerchantID((Integer) mapItem.get("id"));
			param.setThumbId(thumbId);
			imageLoader.DisplayImage(holder.imgMerchantThumb, param);
		} else {
			holder.imgMerchantThumb.setImageDrawable(null);
		}

		return vi;
	}

	class ViewHolder {
		public ImageView imgMerchantThumb;
		public TextView tvMerchantName;
		public TextView tvMerchantCategory;
	}
}
