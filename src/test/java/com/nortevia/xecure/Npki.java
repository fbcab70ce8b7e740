/*
 * Generates a test PKI and writes it as DER files in the directory layout the app reads. store()
 * makes a self-signed root and a CA it signs, and keeps the CA key pair in a static field. user()
 * uses that field to sign a user certificate, so store() must run before user(). Each user
 * certificate carries a subject alternative name holding the name and a VID hashed from the id
 * number and a random value R. Its private key is saved encrypted with SEED under the password,
 * with R attached as a key attribute so the owner check can recompute the VID. All keys are
 * 1024-bit RSA, and certificates are valid from one day ago for the given number of days.
 */
package com.nortevia.xecure;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test certificates in the NPKI layout: a root (KISA) and a CA (yessign) in the CA store, user
 * certificates with a SEED-encrypted key (pbeWithSHA1AndSEED-CBC) and a VID for the given id number.
 */
public class Npki {
	public static final String ROOT_DN = "CN=Test Root CA,O=KISA,C=KR", CA_DN = "CN=yessignCA Test,O=yessign,C=KR";
	/**
	 * Replaced by each store() call, so certificates from an earlier user() call were signed by an
	 * older key.
	 */
	static KeyPair caKey;

	/** Root and CA certificates into {@code <store>/NPKI/<CA>/signCert.der}. */
	public static void store(File store) throws Exception {
		KeyPair root = keys();
		caKey = keys();
		write(new File(store, "NPKI/KISA/signCert.der"), cert(ROOT_DN, ROOT_DN, root, root, 3650, null).getEncoded());
		write(new File(store, "NPKI/yessign/signCert.der"), cert(CA_DN, ROOT_DN, caKey, root, 3650, null).getEncoded());
	}

	/** A user certificate valid for the given days into {@code <media>/NPKI/yessign/USER/<dn>/}; returns its DN. */
	public static String user(File media, String cn, String password, String idn, int days) throws Exception {
		String dn = "CN=" + cn + ",OU=personal4IB,O=yessign,C=KR";
		KeyPair kp = keys();
		byte[] r = new byte[20];
		// R is 20 bytes, all equal to the name's length; for "홍길동()0001" that is 9, so R is twenty
		// bytes of 9.
		Arrays.fill(r, (byte) cn.length());
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// VID = SHA-256(SHA-256(DER SEQUENCE { PrintableString idn, BIT STRING R })).
		byte[] vid = md.digest(md.digest(new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(r) }).getEncoded()));
		// Pairs the name with a SEQUENCE holding the SHA-256 algorithm identifier and the VID.
		ASN1Encodable identify = new DERSequence(new ASN1Encodable[] { new DERUTF8String(cn), new DERSequence(new DERSequence(
				new ASN1Encodable[] { new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")), new DEROctetString(vid) })) });
		GeneralNames san = new GeneralNames(new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identify) })));
		// The folder is named by the normalized DN, so a slash in the name makes a nested folder.
		File dir = new File(media, "NPKI/yessign/USER/" + new X500Principal(dn).getName());
		write(new File(dir, "signCert.der"), cert(dn, CA_DN, kp, caKey, days, san).getEncoded());
		PrivateKeyInfo pk = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
		// Rebuilds the key info with the same algorithm and key, adding R as an attribute.
		pk = new PrivateKeyInfo(pk.getPrivateKeyAlgorithm(), pk.parsePrivateKey(),
				new DERSet(new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(r)))));
		write(new File(dir, "signPri.key"), seedKey(pk.getEncoded(), password.getBytes()));
		// Returns the normalized DN, the same string used for the folder name.
		return new X500Principal(dn).getName();
	}

	static byte[] seedKey(byte[] plain, byte[] pw) throws Exception {
		byte[] salt = "saltsalt".getBytes();
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(pw);
		// The first round hashes password then salt; the loop adds 1023 more rounds, 1024 in all,
		// matching the count written into the algorithm parameters.
		byte[] dk = sha.digest(salt);
		for (int i = 1; i < 1024; i++)
			dk = sha.digest(dk);
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		// The key is the first 16 bytes of the derived value; the IV is the first 16 bytes of
		// SHA-1 over bytes 16 to 19.
		c.init(true, new ParametersWithIV(new KeyParameter(Arrays.copyOf(dk, 16)), Arrays.copyOf(sha.digest(Arrays.copyOfRange(dk, 16, 20)), 16)));
		byte[] out = new byte[c.getOutputSize(plain.length)];
		int n = c.processBytes(plain, 0, plain.length, out, 0);
		n += c.doFinal(out, n);
		AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.15"),
				new DERSequence(new ASN1Encodable[] { new DEROctetString(salt), new ASN1Integer(1024) }));
		// The output is cut to n because getOutputSize may be larger than what was written.
		return new EncryptedPrivateKeyInfo(alg, Arrays.copyOf(out, n)).getEncoded();
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	static X509Certificate cert(String dn, String issuer, KeyPair kp, KeyPair signer, int days, GeneralNames san) throws Exception {
		long now = System.currentTimeMillis();
		// Uses the current time in milliseconds as the serial. With days = 365, the certificate
		// runs from one day before now to 365 days after.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuer), BigInteger.valueOf(now),
				new Date(now - 86400000L), new Date(now + days * 86400000L), new X500Principal(dn), kp.getPublic());
		// Only user certificates get the subject alternative name; root and CA pass null.
		if (san != null)
			b.addExtension(Extension.subjectAlternativeName, false, san);
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
	}

	static void write(File f, byte[] data) throws Exception {
		// Creates missing parent folders first; the stream is closed even if the write fails.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}
}
