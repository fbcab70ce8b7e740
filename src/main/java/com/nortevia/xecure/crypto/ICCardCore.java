package com.nortevia.xecure.crypto;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.crmf.CertTemplateBuilder;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * The IC-card half of the core (CoreWrapper's static entry points for ICCardMgr): keys and
 * certificates as hex for the card, the proof-of-possession input, PKCS#7 around a signature made
 * on the card. Hex fields are joined with "|".
 */
public class ICCardCore {
	/** The DER certificates in the first len bytes as list rows (type 3): state, position, subject, issuer, valid to. */
	public static String makeCertificateListFromByteArray(byte[] certs, int len) {
		StringBuilder sb = new StringBuilder();
		try {
			int i = 0;
			for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(certs, 0, len))) {
				X509Certificate cert = (X509Certificate) c;
				long left = cert.getNotAfter().getTime() - System.currentTimeMillis();
				String state = left < 0 ? "2" : left <= 31L * 24 * 3600 * 1000 ? "1" : "0";
				sb.append(i > 0 ? "\n" : "").append(String.join("\t", state, String.valueOf(i++), CertMgr.dn(cert.getSubjectX500Principal()),
						CertMgr.dn(cert.getIssuerX500Principal()), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cert.getNotAfter())));
			}
		} catch (Exception e) {
			// the rows read so far
		}
		return sb.toString();
	}

	/** "n|d|p|q|dp|dq|qinv" of the SEED-encrypted key opened with the password; "" if it does not open. */
	public static String decodePrivKey(byte[] encKey, byte[] password) throws Exception {
		byte[] plain = CertMgr.decryptKey(encKey, password);
		if (plain == null)
			return "";
		RSAPrivateKey k = RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(plain).parsePrivateKey());
		return hex(k.getModulus(), k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient());
	}

	/** A TransKey password is encrypted with the keypad's cipher, which the core cannot open: no key. */
	public static String decodePrivKeyWithKDF(byte[] encKey, byte[] kdf, String transkeyKdf) {
		return "";
	}

	/** "n|e" of the certificate's RSA key. */
	public static String decodePubKey(byte[] certDer) {
		RSAPublicKey k = (RSAPublicKey) CertMgr.readCert(certDer).getPublicKey();
		return hex(k.getModulus(), k.getPublicExponent());
	}

	/** SubjectPublicKeyInfo of an RSA key. */
	public static byte[] makePublicKey(byte[] modulus, byte[] exponent) throws Exception {
		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				new org.bouncycastle.asn1.pkcs.RSAPublicKey(new BigInteger(1, modulus), new BigInteger(1, exponent))).getEncoded();
	}

	/** What the proof of possession signs: the certificate request (RFC 4211) for the key. The key usage index has no known mapping. */
	public static byte[] makePOPOSigningKey(byte[] publicKeyInfo, int keyUsageIndex) throws Exception {
		return new CertRequest(0, new CertTemplateBuilder().setPublicKey(SubjectPublicKeyInfo.getInstance(publicKeyInfo)).build(), null).getEncoded();
	}

	private static byte[] sVidRandom;

	/**
	 * The card's certificate from the CA at xecure.iccard.ca.host/.port (none set: no certificate), by CMP: an initialisation
	 * request for the certificate request makePOPOSigningKey built, with the card's signature over it as the proof of possession,
	 * KIC as reference number and KAC as authorisation code, sent to the issuer DN. The CA issues for the subject it has under KIC.
	 */
	public static byte[] requestICCertificate(int oidIndex, String subject, String kic, String pubKeyInfo, int keyUsage, int periods,
			String issuerDN, String kac, byte[] publicKey, byte[] signature) throws Exception {
		String host = System.getProperty("xecure.iccard.ca.host");
		if (host == null)
			return null;
		sVidRandom = new byte[20];
		new SecureRandom().nextBytes(sVidRandom);
		CertReqMsg req = new CertReqMsg(CertRequest.getInstance(makePOPOSigningKey(publicKey, keyUsage)), new ProofOfPossession(
				new POPOSigningKey(null, new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption), new DERBitString(signature))), null);
		return CMPMgr.request(Integer.getInteger("xecure.iccard.ca.port", 0), host, new X500Name("CN=" + kic),
				X500Name.getInstance(new X500Principal(issuerDN).getEncoded()), PKIBody.TYPE_INIT_REQ, req, kac, null);
	}

	/** R made for the last requestICCertificate. */
	public static byte[] getVIDRandom() {
		return sVidRandom;
	}

	/** "digestAlg|signedAttributes|hash of them" (SHA-256) for a detached PKCS#7 signature of the data. */
	public static String encodePKCS7Init(byte[] data) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] tbs = new DERSet(new ASN1Encodable[] { new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)),
				new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(sha.digest(data)))) }).getEncoded();
		return hex(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256).getEncoded(), tbs, sha.digest(tbs));
	}

	/** The PKCS#7 SignedData (Base64 DER, content detached) with the card's signature and certificate. */
	public static String pkcs7Final(byte[] digestAlg, byte[] tbs, byte[] signature, byte[] cert) throws Exception {
		org.bouncycastle.asn1.x509.Certificate c = org.bouncycastle.asn1.x509.Certificate.getInstance(cert);
		SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(c)), AlgorithmIdentifier.getInstance(digestAlg),
				ASN1Set.getInstance(tbs), new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(signature), null);
		SignedData sd = new SignedData(new DERSet(AlgorithmIdentifier.getInstance(digestAlg)), new ContentInfo(CMSObjectIdentifiers.data, null),
				new DERSet(c), null, new DERSet(si));
		return java.util.Base64.getEncoder().encodeToString(new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded("DER"));
	}

	private static String hex(BigInteger... values) {
		byte[][] b = new byte[values.length][];
		for (int i = 0; i < b.length; i++)
			b[i] = BigIntegers.asUnsignedByteArray(values[i]);
		return hex(b);
	}

	private static String hex(byte[]... values) {
		StringBuilder sb = new StringBuilder();
		for (byte[] v : values)
			sb.append(sb.length() > 0 ? "|" : "").append(Hex.toHexString(v));
		return sb.toString();
	}
}
