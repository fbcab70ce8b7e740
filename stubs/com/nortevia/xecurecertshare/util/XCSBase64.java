/*
 * Stand-in for the XecureCertShare client library's Base64 (not served by any registry).
 */
package com.nortevia.xecurecertshare.util;

import java.util.Base64;

public class XCSBase64
{
	public static byte[] decode(String data)
	{
		return Base64.getMimeDecoder().decode(data);
	}
}
