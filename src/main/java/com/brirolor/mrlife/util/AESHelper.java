/*
 * Encrypts a string under a text key with AES in ECB mode and returns Base64 text, or null on any
 * failure.
 */
package com.brirolor.mrlife.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding encryption with a Base64 (NO_WRAP) result.
 */
public class AESHelper {

	public static String encrypt(String content, String key) {
		try {
			// The key's UTF-8 bytes must number 16, 24 or 32; any other length makes init throw,
			// and the method then returns null.
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
			// NO_WRAP keeps the output on one line, with no line breaks inserted.
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
