package com.quarira.transkey;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	// Hidden-string decoder: hands its argument back.
	public static String decode(String s) {
		return s;
	}

	// HMAC-SHA1 of the text under the first keyLen bytes of key (20 bytes).
	public static byte[] hmac(String text, byte[] key, int keyLen) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA1"));
			return mac.doFinal(text.getBytes());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] computeMac(String text, byte[] key, int keyLen) {
		return hmac(text, key, keyLen);
	}
}
