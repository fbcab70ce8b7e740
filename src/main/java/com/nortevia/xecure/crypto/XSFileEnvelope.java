/*
 * Builds a CMS EnvelopedData of a whole input file with SEED-CBC content encryption and writes it
 * to the output path. Each public method only makes recipient info generators (key transport to
 * certificates, or a password) and passes them to envelope. Any exception becomes -1.
 */
package com.nortevia.xecure.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;

/** Encrypts a file as CMS EnvelopedData (SEED-CBC) for certificates or a password. 0 = ok. */
public class XSFileEnvelope extends XSFileTask {
	public XSFileEnvelope(long sessionID) {
		super(sessionID);
	}

	/** Recipients: the certificates of the tab/newline-separated media IDs and subject DNs. */
	public int envelopeFileWithCert(String in, String out, String mediaIDList, String subjectDNList) {
		try {
			// Both lists split on tab or newline and pair by index, so media ID i goes with DN i.
			// The DN count sets the recipient count, so fewer media IDs than DNs ends in -1
			// through the catch.
			String[] media = mediaIDList.split("[\t\n]"), dns = subjectDNList.split("[\t\n]");
			RecipientInfoGenerator[] recipients = new RecipientInfoGenerator[dns.length];
			for (int i = 0; i < dns.length; i++)
				recipients[i] = new JceKeyTransRecipientInfoGenerator(CertMgr.findCert(Integer.parseInt(media[i].trim()), dns[i]))
						.setProvider(BC);
			return envelope(in, out, recipients);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Recipient: the PEM certificate given as text, else read from the PEM file. */
	public int envelopeFileWithPEM(String in, String out, String pemData, String pemFile) {
		try {
			// A non-empty pemData wins. pemFile is read only when pemData is null or empty.
			byte[] pem = pemData != null && pemData.length() > 0 ? pemData.getBytes() : Files.readAllBytes(new File(pemFile).toPath());
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
			return envelope(in, out, new JceKeyTransRecipientInfoGenerator(cert).setProvider(BC));
		} catch (Exception e) {
			return -1;
		}
	}

	public int envelopeFileWithPasswd(String in, String out, byte[] password) {
		try {
			// A fresh random 8-byte salt and 1024 iterations derive the key that wraps the content
			// key with AES-128-CBC. The content itself is still SEED-CBC, set in envelope.
			byte[] salt = new byte[8];
			new SecureRandom().nextBytes(salt);
			return envelope(in, out, new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES128_CBC, new String(password).toCharArray())
					.setProvider(BC).setSaltAndIterationCount(salt, 1024));
		} catch (Exception e) {
			return -1;
		}
	}

	private int envelope(String in, String out, RecipientInfoGenerator... recipients) throws Exception {
		byte[] data = read(in);
		if (data == null)
			return -2;
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		for (RecipientInfoGenerator r : recipients)
			gen.addRecipientInfoGenerator(r);
		byte[] enveloped = gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC).setProvider(BC).build()).getEncoded();
		// mCanceled is checked only after the whole output is built. When it is set, the result is
		// dropped and nothing is written, and -2 is the same code a null read gives.
		if (mCanceled)
			return -2;
		write(out, enveloped);
		return 0;
	}
}
