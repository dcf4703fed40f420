/*
 * Names ad images by ad ID while keeping the coupon download parameters.
 */
package com.brirolor.mrlife.util;

/**
 * Which ad image to download, and the cache name it is kept under; ads' images are downloaded
 * as coupons' are.
 */
public class DownAdThumbParam extends DownCouponThumbParam {
	private int adId;

	public void setAdId(int adId) {
		this.adId = adId;
	}

	@Override
	public String getThumbnailGUID() {
		// Built from the ad ID and thumb ID only, so adId 7 with thumb 3 gives "ad_7_3", which
		// cannot collide with a coupon name.
		return "ad_" + adId + "_" + getThumbId();
	}
}
