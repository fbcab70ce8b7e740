/*
 * Decodes with the MIME decoder, which skips line breaks; encodes without adding any.
 */
package com.nortevia.xecure.yessign;

public class Base64 {
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String encodeToString(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
