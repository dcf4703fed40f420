/*
 * Has only a constructor, so all loading behaviour comes from ImageLoader.
 */
package com.brirolor.mrlife.ui;

import android.content.Context;

/**
 * Loads the Home ads' images into ImageViews, as ImageLoader does coupon thumbnails.
 */
public class ImageLoader4 extends ImageLoader {

	public ImageLoader4(Context context) {
		super(context);
	}
}
