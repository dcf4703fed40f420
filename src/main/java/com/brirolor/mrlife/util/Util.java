package com.brirolor.mrlife.util;

import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Shared login state, push server settings and the auth code sent with protected requests.
 */
public class Util {
	public static boolean logined = false;
	public static String userAccount = "";
	public static String userPwd = "";
	public static String clientID = "";
	public static String pushIP = "";
	public static int pushPort = 8600;
	public static String AESKey = "MrLife2014AesKey";

	public static String getPlatform() {
		return "android";
	}

	public static String stringToMD5(String string) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * AES of "op|MD5(password)" under AESKey, URL-encoded when asked; null on failure.
	 */
	public static String getAuthCode(String op, String password, boolean urlEncode) {
		if (password == null) {
			return null;
		}
		String code = AESHelper.encrypt(op + "|" + stringToMD5(password), AESKey);
		if (code == null) {
			return null;
		}
		if (!urlEncode) {
			return code;
		}
		try {
			return URLEncoder.encode(code, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
