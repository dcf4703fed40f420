/*
 * Holds static state that any class can read and change: the login flag, the current account and
 * password, the client ID and the push server's address and port. Protected requests carry an auth
 * code from getAuthCode, which chains stringToMD5 and AESHelper.encrypt.
 */
package com.brirolor.mrlife.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Shared login state, push server settings, the auth code sent with protected requests, and the
 * reading of text fields from the server's JSON.
 */
public class Util {
	/**
	 * Plain static fields, shared by every thread with no locking.
	 */
	public static boolean logined = false;
	public static String userAccount = "";
	public static String userPwd = "";
	public static String clientID = "";
	public static String pushIP = "";
	public static int pushPort = 8600;
	/**
	 * Its UTF-8 bytes are the AES key, so their count must suit AESHelper.
	 */
	public static String AESKey = "MrYxqj9089RbeVds";

	public static String getPlatform() {
		return "android";
	}

	/**
	 * A field of the server's JSON as text: "" for a JSON null, the digits for a number. A missing
	 * field throws, as JSONObject.get does.
	 */
	public static String jsonString(JSONObject json, String name) throws JSONException {
		return JSONObject.NULL.equals(json.get(name)) ? "" : json.getString(name);
	}

	public static String stringToMD5(String string) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// The mask turns a signed byte into 0..255, so (byte)0xAB, which is -85, becomes
				// 171 and prints as "AB"; the result is 32 upper-case hex digits.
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
		// The plain text is the operation name, a bar, then the password's MD5 hex.
		String code = AESHelper.encrypt(op + "|" + stringToMD5(password), AESKey);
		if (code == null) {
			return null;
		}
		if (!urlEncode) {
			return code;
		}
		try {
			// Base64 output can contain "+", "/" and "=", which URL encoding turns into %2B, %2F
			// and %3D so the code survives as a query value.
			return URLEncoder.encode(code, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
