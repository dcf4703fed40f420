/*
 * Holds the coupon and image IDs and builds the image's cache name from them.
 */
package com.brirolor.mrlife.util;

/**
 * Which coupon image to download, and the cache name it is kept under.
 */
public class DownCouponThumbParam {
	private int couponId;
	private int thumbId;

	public void setCouponId(int couponId) {
		this.couponId = couponId;
	}

	public void setThumbId(int thumbId) {
		this.thumbId = thumbId;
	}

	public int getThumbId() {
		return thumbId;
	}

	/**
	 * For example, coupon 12 with thumb 4 gives "coupon_12_4".
	 */
	public String getThumbnailGUID() {
		return "coupon_" + couponId + "_" + thumbId;
	}
}
