/*
 * Builds throwaway X.509 certificates with Bouncy Castle's ASN.1 classes and clears the shared
 * certificate storage between tests. make signs the to-be-signed part with a freshly generated RSA
 * key whose public half it also embeds. The issuer is therefore only a name, and no CA key exists
 * behind it.
 */
package com.selvetra.ks;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/** Test certificates made for the tests (a user certificate "issued" by a CA name, valid one year). */
public class TestCerts
{
	/** Empties the certificate storage (CertificateSource.sdCardPath is fixed once per sandbox). */
	public static void clearStorage() throws Exception
	{
		java.nio.file.Path root = java.nio.file.Paths.get(CertificateSource.sdCardPath);
		if (java.nio.file.Files.exists(root))
		{
			try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(root))
			{
				// Reverse path order visits children before their parents, so each directory is
				// already empty when File.delete reaches it. In natural order the non-empty
				// directories would not be removed.
				s.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(java.io.File::delete);
			}
		}
	}

	public static byte[] make(String subject, String issuer) throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		long now = System.currentTimeMillis();
		AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		// The serial is the current time in milliseconds, so two certificates made in the same
		// millisecond share a serial.
		g.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
		g.setIssuer(new X500Name(issuer));
		g.setSubject(new X500Name(subject));
		// Validity starts one day (86,400,000 ms) back and ends 365 days ahead, so the certificate
		// is valid from the moment it is made and for a year after.
		g.setStartDate(new Time(new Date(now - 86400000L)));
		g.setEndDate(new Time(new Date(now + 365L * 86400000L)));
		// The same AlgorithmIdentifier goes inside the TBS part and beside the signature, and it
		// has to agree with the SHA256withRSA used to sign below.
		g.setSignature(alg);
		g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
		TBSCertificate tbs = g.generateTBSCertificate();
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(kp.getPrivate());
		s.update(tbs.getEncoded());
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(alg);
		// The outer SEQUENCE of TBS part, algorithm and signature bit string is the DER
		// certificate that the tests write to disk or hand to servers.
		v.add(new DERBitString(s.sign()));
		return new DERSequence(v).getEncoded();
	}
}
