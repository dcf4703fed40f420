/*
 * Converts dip to pixels for the screen's density.
 */
package com.brirolor.mrlife.ui;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels for the current display.
 */
public class DisplayUtil {

	public static int dip2Px(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel; for example,
		// 10 dip at density 1.5 gives 15.5, which truncates to 15.
		return (int) (dip * density + 0.5f);
	}
}
