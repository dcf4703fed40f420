/*
 * Holds the merchant and image IDs and builds the image's cache name from them.
 */
package com.brirolor.mrlife.util;

/**
 * Which merchant image to download, and the cache name it is kept under.
 */
public class DownMerchantThumbParam {
	private int merchantId;
	private int thumbId;

	public void setMerchantID(int merchantId) {
		this.merchantId = merchantId;
	}

	public void setThumbId(int thumbId) {
		this.thumbId = thumbId;
	}

	public int getThumbId() {
		return thumbId;
	}

	/**
	 * For example, merchant 5 with thumb 2 gives "merchant_5_2", which is distinct from coupon and
	 * ad names.
	 */
	public String getThumbnailGUID() {
		return "merchant_" + merchantId + "_" + thumbId;
	}
}
