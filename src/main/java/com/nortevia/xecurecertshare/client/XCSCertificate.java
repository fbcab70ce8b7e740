/*
 * The certificate share client's certificate object: a signing certificate and key, and a key-management pair, as DER; the names read
 * from the signing certificate.
 */
package com.nortevia.xecurecertshare.client;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class XCSCertificate
{
	byte[][] der = new byte[4][];

	public void initialize(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey)
	{
		der = new byte[][] { cert, key, kmCert, kmKey };
	}

	/** The signing certificate, or null if it can't be read. */
	private X509Certificate x509()
	{
		try
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der[0]));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getSubjectRDN()
	{
		return x509().getSubjectX500Principal().getName();
	}

	public String getIssuerRDN()
	{
		return x509().getIssuerX500Principal().getName();
	}

	public String getSerialAsString()
	{
		return x509().getSerialNumber().toString(16);
	}

	public byte[] getCertificateDER()
	{
		return der[0];
	}

	public byte[] getKeyDER()
	{
		return der[1];
	}

	public byte[] getKMCertificateDER()
	{
		return der[2];
	}

	public byte[] getKMKeyDER()
	{
		return der[3];
	}

	public void releaseObject()
	{
		der = new byte[4][];
	}
}
