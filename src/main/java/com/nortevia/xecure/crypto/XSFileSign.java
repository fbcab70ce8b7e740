package com.nortevia.xecure.crypto;

import java.io.File;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs a file as CMS SignedData with a certificate's key; writes {@code <outDir>/<name>.sig} and
 * returns its path ("CANCEL" when cancelled, "" on failure). Option 1 leaves the content out.
 */
public class XSFileSign extends XSFileTask {
	private volatile int mStatus;

	public XSFileSign(long sessionID) {
		super(sessionID);
	}

	/** 1 while reading and hashing the file, 2 while saving the signature. */
	public int getProgressStatus() {
		return mStatus;
	}

	public String fileSign(int option, String xaddr, String in, String outDir, int mediaID, String subjectDN, byte[] password) {
		try {
			mStatus = 1;
			byte[] data = read(in);
			if (data == null)
				return "CANCEL";
			byte[] signed = sign(data, option != 1, mediaID, subjectDN, password);
			if (mCanceled)
				return "CANCEL";
			mStatus = 2;
			String out = new File(outDir, mFileName + ".sig").getPath();
			write(out, signed);
			return out;
		} catch (Exception e) {
			return "";
		}
	}

	/** CMS SignedData of the data with the certificate's key (SHA-256 with RSA), the certificate included. */
	public static byte[] sign(byte[] data, boolean attach, int mediaID, String subjectDN, byte[] password) throws Exception {
		X509Certificate cert = CertMgr.findCert(mediaID, subjectDN);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(CertMgr.privateKey(mediaID, subjectDN, password)), cert));
		gen.addCertificates(new JcaCertStore(java.util.Collections.singletonList(cert)));
		return gen.generate(new CMSProcessableByteArray(data), attach).getEncoded();
	}
}
