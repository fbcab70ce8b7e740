/*
 * The certificate share client's upload. Over
 * HTTP to the share server: GET <url>/xcs/code gives
 * a 12-character code; POST <url>/xcs/cert?code=<code> puts the certificate up under it (four
 * lines: Base64 of certificate, key, KM certificate, KM key; empty when absent), GET the same
 * hands it back.
 */
package com.nortevia.xecurecertshare.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecurecertshare.util.XCSError;

public class XCSMobileUpload
{
	private final String url;
	private final String code;

	/** Connects to the share server and gets the code the certificate goes up under. */
	public XCSMobileUpload(String url) throws IOException
	{
		this.url = url;
		code = new String(http(url + "/xcs/code", null), StandardCharsets.UTF_8);
	}

	public String getAuthenticateCode()
	{
		return code;
	}

	/**
	 * The key goes up as it is (encrypted under the password) once the password opens it (the core's key
	 * decryption); 0 when the server took it, -102 (kept in XCSError) for a wrong password.
	 */
	public int exportCertificate(String password, XCSCertificate cert)
	{
		StringBuilder body = new StringBuilder();
		for (byte[] d : cert.der)
			body.append(d == null ? "" : Base64.getEncoder().encodeToString(d)).append('\n');
		try
		{
			if (CoreWrapper.decodePrivKey(cert.der[1], password.getBytes()).isEmpty())
			{
				XCSError.set(-102);
				return -102;
			}
			http(url + "/xcs/cert?code=" + code, body.toString().getBytes(StandardCharsets.UTF_8));
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public void releaseObject()
	{
	}

	/** GET (post null) or POST; the answer's body, or IOException (error code kept) on a non-200. */
	static byte[] http(String address, byte[] post) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		if (post != null)
		{
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream())
			{
				out.write(post);
			}
		}
		int status = c.getResponseCode();
		if (status != 200)
		{
			XCSError.set(status);
			InputStream err = c.getErrorStream();
			if (err != null)
				err.close();
			c.disconnect();
			throw new IOException("HTTP " + status);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream())
		{
			in.transferTo(buf);
		}
		return buf.toByteArray();
	}
}
