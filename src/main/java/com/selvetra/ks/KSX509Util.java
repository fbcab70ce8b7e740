/*
 * Parses a DER certificate once, in the constructor, with the JDK CertificateFactory, and answers
 * every getter from that parsed object. Dates are formatted in GMT, names come from the issuer and
 * subject principals, and the policy and subjectAltName extensions are unwrapped from their OCTET
 * STRING and read with Bouncy Castle ASN.1 classes. The policy getters share policyOid, which uses
 * only the first listed policy, and usesCertPath tells GPKI certificates apart by that policy's
 * prefix.
 */
package com.selvetra.ks;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;

/**
 * X.509 인증서 분석 (JDK CertificateFactory, 정책/VID는 Bouncy Castle ASN.1)
 */
public class KSX509Util {

	/** 식별번호(VID) 확인 정보의 OID (subjectAltName otherName) */
	private static final String OID_IDENTIFY_DATA = "1.2.410.200004.10.1.1";
	/** 행정전자서명(GPKI) 정책 OID 접두어 */
	private static final String OID_GPKI = "1.2.410.100001";

	public static class Subject {
		private final String value;

		Subject(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private final X509Certificate cert;
	public Subject subject;

	public KSX509Util(byte[] der) throws KSException {
		try {
			// Any failure here, from a malformed encoding to a result that is not an
			// X509Certificate, becomes the same KSException, and the cause's message is not kept.
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			throw new KSException("Error : Invalid Certificate");
		}
		// Runs only after cert is assigned; the value is the subject DN in the comma-separated
		// string form that getName returns.
		subject = new Subject(getSubjectDn());
	}

	private static String time(Date date, String pattern) {
		// A new formatter per call, since SimpleDateFormat keeps state and is not thread-safe; the
		// GMT zone keeps results independent of the device's time zone.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/** 0: YYMMDDhhmmss, 그 밖: YYYY-MM-DD hh:mm:ss (GMT) */
	public String getNotAfterTime(int format) {
		// Format 0 gives twelve digits with no separators; any other value, negative included,
		// gives the dashed form with seconds.
		return time(cert.getNotAfter(), format == 0 ? "yyMMddHHmmss" : "yyyy-MM-dd HH:mm:ss");
	}

	/** 사용 기한 = 유효기간 만료 시각 */
	public String getLimitTime(int format) {
		return getNotAfterTime(format);
	}

	public String getNotAfter() {
		return time(cert.getNotAfter(), "yyyy-MM-dd");
	}

	public String getNotBefore() {
		return time(cert.getNotBefore(), "yyyy-MM-dd");
	}

	public String getIssuerDn() {
		return cert.getIssuerX500Principal().getName();
	}

	public String getSubjectDn() {
		return cert.getSubjectX500Principal().getName();
	}

	private static String rdn(javax.security.auth.x500.X500Principal name, ASN1ObjectIdentifier type) {
		// getRDNs returns every RDN of the given attribute type; only the first value of the first
		// one is turned into a string, and null comes back when the name has none.
		RDN[] rdns = X500Name.getInstance(name.getEncoded()).getRDNs(type);
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	/** 발급기관 이름 (발급자 O) */
	public String getIssuerName() throws UnsupportedEncodingException {
		return rdn(cert.getIssuerX500Principal(), BCStyle.O);
	}

	/** 소유자 이름 (CN) */
	public String getSubjectNameOnly() {
		return rdn(cert.getSubjectX500Principal(), BCStyle.CN);
	}

	/** 첫 인증서 정책 OID, 없으면 null */
	private ASN1ObjectIdentifier policyOid() {
		byte[] ext = cert.getExtensionValue("2.5.29.32");
		if (ext == null) return null;
		CertificatePolicies policies = CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets());
		return policies.getPolicyInformation()[0].getPolicyIdentifier();
	}

	public String getOID() {
		ASN1ObjectIdentifier oid = policyOid();
		// An empty string rather than null when there is no policy extension, so usesCertPath can
		// call startsWith directly.
		return oid == null ? "" : oid.getId();
	}

	public String getOID(byte[] value) {
		// The argument must be a DER-encoded OBJECT IDENTIFIER; unlike the other getters this one
		// does not look at the certificate.
		return ASN1ObjectIdentifier.getInstance(value).getId();
	}

	public byte[] getOIDBytes() {
		try {
			ASN1ObjectIdentifier oid = policyOid();
			return oid == null ? null : oid.getEncoded();
		} catch (Exception e) {
			return null;
		}
	}

	public String getPolicyNumString() throws KSException {
		ASN1ObjectIdentifier oid = policyOid();
		// Unlike getOID, a missing policy extension is treated as an error here.
		if (oid == null) throw new KSException("Error : No Certificate Policy");
		return oid.getId();
	}

	/** 정책번호의 한글 이름: 이 트리에는 정책 이름 표가 없어 null */
	public String getPolicy() {
		return null;
	}

	/** GPKI 인증서는 인증서 파일 경로로 구분 */
	public boolean usesCertPath() {
		return getOID().startsWith(OID_GPKI);
	}

	public byte[] getSubjectPublicKey_ByteArray() {
		return cert.getPublicKey().getEncoded();
	}

	public String getSerialNumberHex() {
		return cert.getSerialNumber().toString(16);
	}

	public String getSerialNumberInt() {
		return cert.getSerialNumber().toString();
	}

	public String getSignatureAlgorithm() {
		return cert.getSigAlgName();
	}

	public String getVersion() {
		return "V" + cert.getVersion();
	}

	/** subjectAltName의 식별번호(VID) 확인 정보, 없으면 null */
	public byte[] getVidMsg() {
		try {
			byte[] ext = cert.getExtensionValue("2.5.29.17");
			if (ext == null) return null;
			GeneralNames names = GeneralNames.getInstance(ASN1OctetString.getInstance(ext).getOctets());
			for (GeneralName name : names.getNames()) {
				// Only otherName entries are examined; the first whose type OID matches gives the
				// DER encoding of its value.
				if (name.getTagNo() == GeneralName.otherName) {
					OtherName other = OtherName.getInstance(name.getName());
					if (other.getTypeID().getId().equals(OID_IDENTIFY_DATA)) return other.getValue().toASN1Primitive().getEncoded();
				}
			}
		} catch (Exception e) {
		}
		// Reached when no entry matches or when any parsing step threw, since the catch discards
		// the error.
		return null;
	}
}
