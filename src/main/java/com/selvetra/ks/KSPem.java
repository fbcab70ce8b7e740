package com.selvetra.ks;

import com.dalleria.mvaccine.crypto.Base64Codec;

/**
 * PEM 디코딩: BEGIN/END 줄과 공백을 지우고 Base64 디코딩
 */
public class KSPem {

	public static byte[] decode(String pem) {
		return Base64Codec.decode(pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", ""));
	}
}
