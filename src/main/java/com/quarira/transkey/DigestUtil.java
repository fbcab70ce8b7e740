package com.quarira.transkey;

import java.security.MessageDigest;

public class DigestUtil {
	// SHA-1 of a then b, first len bytes into out.
	public static void digest(byte[] out, byte[] a, byte[] b, int len) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(a);
			md.update(b);
			System.arraycopy(md.digest(), 0, out, 0, len);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
