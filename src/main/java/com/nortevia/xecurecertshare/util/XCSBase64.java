/*
 * The certificate share client's Base64.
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
