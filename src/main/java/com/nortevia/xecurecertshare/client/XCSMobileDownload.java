/*
 * The certificate share client's download: gets
 * a code from the share server and, once the PC has put a certificate up under it, fetches it
 * (the wire format is XCSMobileUpload's).
 */
package com.nortevia.xecurecertshare.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class XCSMobileDownload
{
	private final String url;
	private final String code;

	public XCSMobileDownload(String url) throws IOException
	{
		this.url = url;
		code = new String(XCSMobileUpload.http(url + "/xcs/code", null), StandardCharsets.UTF_8);
	}

	public String getAuthenticateCode()
	{
		return code;
	}

	public XCSCertificate getCertificate() throws IOException
	{
		String[] lines = new String(XCSMobileUpload.http(url + "/xcs/cert?code=" + code, null), StandardCharsets.UTF_8).split("\n", -1);
		byte[][] der = new byte[4][];
		for (int i = 0; i < 4; i++)
			der[i] = lines[i].isEmpty() ? null : Base64.getDecoder().decode(lines[i]);
		XCSCertificate cert = new XCSCertificate();
		cert.initialize(der[0], der[1], der[2], der[3]);
		return cert;
	}

	public void releaseObject()
	{
	}
}
