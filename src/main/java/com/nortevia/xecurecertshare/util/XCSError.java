/*
 * The certificate share client's error holder: the code of the last failed call of XCSMobileUpload/XCSMobileDownload.
 */
package com.nortevia.xecurecertshare.util;

public class XCSError
{
	static int last;

	public static void set(int code)
	{
		last = code;
	}

	public int getLastErrorCode()
	{
		return last;
	}
}
