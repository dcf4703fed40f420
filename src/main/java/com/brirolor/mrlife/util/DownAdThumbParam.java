package com.brirolor.mrlife.util;

/**
 * Which ad image to download, and the cache name it is kept under.
 */
public class DownAdThumbParam {
	private int adId;
	private int thumbId;

	public void setAdId(int adId) {
		this.adId = adId;
	}

	public void setThumbId(int thumbId) {
		this.thumbId = thumbId;
	}

	public int getThumbId() {
		return thumbId;
	}

	public String getThumbnailGUID() {
		return "ad_" + adId + "_" + thumbId;
	}
}
