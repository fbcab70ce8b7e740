package com.selvetra.ks;

import com.dalleria.mvaccine.crypto.HexCodec;
import com.dalleria.mvaccine.crypto.Sha1Digest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

/**
 * 인증서 정보 조회 클래스
 * 
 * 인증서의 다양한 정보들을 조회하는 함수들이 있다.
 */
public class KSCertificate {
	private boolean expired;
	
	private String policy;
	private String subjectName;
	private String issuerName;
	private String expiredTime;
	
	KSX509Util	x509Util = null;
	
	private byte[] certBytes;
	
	private String dirPath;
	private String certPath;
	private String keyPath;
	
	private byte[] certHash;

	public KSCertificate(byte[] certBytes, String strPath) throws KSException {

		this.certBytes = certBytes;
		// Parsing happens first, so a KSException here leaves the paths and hash unset.
		this.x509Util = new KSX509Util(this.certBytes);
		
		this.dirPath = strPath;
		// Both fields are still null on this path, so the defaults are always built from strPath.
		// For example, "/a" gives "/a/signPri.key" and "/a/signCert.der".
		if (this.keyPath == null) { 	
			this.keyPath = this.dirPath + "/signPri.key";
		}
		if (this.certPath == null) {
			this.certPath = this.dirPath + "/signCert.der";
		}
		
		// The hash is computed once over the raw certificate bytes, and later calls reuse it.
		Sha1Digest sha = new Sha1Digest();
		this.certHash = sha.digest(certBytes);
	}




	public KSCertificate(byte[] certBytes, String strDir, String strSignCert, String strSignKey) throws KSException {
		
		this.certBytes = certBytes;
		this.x509Util = new KSX509Util(this.certBytes);

		this.dirPath = strDir;
		this.certPath = strSignCert;
		this.keyPath = strSignKey;
		
		Sha1Digest sha = new Sha1Digest();
		this.certHash = sha.digest(certBytes);
	}


	
	/**
	 * 인증서의 byte[] 형태의 데이터를 반환한다. 
	 * @return 인증서 정보
	 */
	public byte[] getCertByteArray() {
		return certBytes;
	}
	
	/**
	 * Cert Hash 값을 반환합니다.
	 * @return ':'로 구분된 소문자 16진수 해시 문자열
	 */
	public String getCertHashHex() {
		// Hex pairs are joined with ':' instead of spaces, for example "0a:ff".
		return HexCodec.toLowerHexSpaced(this.certHash).replace(' ',':');
	}
			
	/**
	 * 인증서 경로를 반환한다.
	 * @return 인증서 경로
	 */
	public String getCertPath() {
		return certPath;
	}
	
	/**
	 * 인증서가 존재하는 디렉토리 경로를 반환한다. 
	 * @return 디렉토리 경로
	 */
	public String getDirPath() {
		return dirPath;
	}
	
	/**
	 * 인증서의 유효기간 만료 일시(GMT)를 반환한다.
	 * @return 인증서 만료일시(GMT)
	 */
	public String getExpiredTime() {
		return expiredTime = x509Util.getNotAfterTime(3);
	}

	/**
	 * 인증서를 발급한 기관의 이름을 반환한다.
	 * @return 기관명
	 */
	public String getIssuerCn() {
		issuerName = this.x509Util.getIssuerDn();
		// Returns the value of the first comma-separated RDN, so "CN=Foo,O=Bar" gives "Foo". The
		// first RDN must contain '=', or indexing [1] throws.
		return issuerName.split("\\,")[0].split("\\=")[1];
	}
	
	/**
	 * 인증서 발급자의 DN을 반환한다.
	 * @return 발급자 DN
	 */
	public String getIssuerDn() {
		return this.x509Util.getIssuerDn();
	}
	
	/**
	 * 인증서를 발급한 기관의 이름을 반환한다.
	 * @return 기관명
	 */
	public String getIssuerName() {
		try {
			issuerName = x509Util.getIssuerName();
			return issuerName;
		} catch (UnsupportedEncodingException e) {
			// An encoding failure yields the literal text "null", not a null reference.
			issuerName = "null";
		}
		return issuerName;
	}
	
	/**
	 * 인증서를 발급한 기관의 이름을 반환한다.
	 * @return 기관명
	 */
	public String getIssuerOrg() {
		String strIssuerName = getIssuerName();
		return strIssuerName;
	}
	
	/**
	 * 개인키의 byte[] 형태의 데이터를 반환한다.
	 * @return 개인키 정보
	 */
	public byte[] getKeyByteArray () {
		// Returns null when the key file is absent or cannot be read, so callers must check for
		// null.
		File f = new File(this.keyPath);
		byte[] keyBytes = null;
		if (f.exists()) {
			try {
				keyBytes = KSUtil.readFile(this.keyPath);
			} catch (IOException e) {
				keyBytes = null;
			}
		}
		return keyBytes;		
	}
	
	/**
	 * 개인키의 경로를 반환한다.
	 * @return 개인키 경로
	 */
	public String getKeyPath () {
		return keyPath;
	}
	
	public byte[] getKmCertByteArray() {
		byte[] kmCert = null;
		// The km files are always looked up under dirPath with fixed names, whichever constructor
		// set the sign paths.
		File fCert = new File(this.dirPath + "/kmCert.der");

		if (fCert.exists()) {
			try {
				kmCert = KSUtil.readFile(this.dirPath + "/kmCert.der");
			} catch (IOException e){
				kmCert = null;
			}
		}
		return kmCert;
	}

	public byte[] getKmKeyByteArray() {
		byte[] kmKey = null;
		File fKey = new File(this.dirPath + "/kmPri.key");

		if (fKey.exists()) {
			try {
				kmKey = KSUtil.readFile(this.dirPath + "/kmPri.key");
			} catch (IOException e) {
				kmKey = null;
			}
		}
		return kmKey;
	}
	
	/**
	 * 인증서의 유효기간 만료일을 반환한다
	 * @return 유효기간 만료일
	 */
	public String getNotAfter() {
		return this.x509Util.getNotAfter();
	}
	
	/**
	 * 인증서의 유효기간 시작일을 반환한다
	 * @return 유효기간 시작일
	 */
	public String getNotBefore() {
		return this.x509Util.getNotBefore();
	}

	/**
	 * 인증서의 OID를  반환한다. 
	 * @return OID 값
	 */
	public String getOID () {
		return this.x509Util.getOID();
	}
	
	public String getOID (byte[] value) {
		return this.x509Util.getOID(value);
	}
	
	/**
	 * 인증서의 OID를 byte[] 형태로 반환한다. 
	 * @return 정책번호
	 */
	public byte[] getOIDBytes () {
		return this.x509Util.getOIDBytes();
	}
	
	/**
	 * 인증서 경로 또는 디렉토리 경로를 반환한다. 
	 * @return 경로
	 */
	public String getPath() {
		String strSubjectName = new String(this.x509Util.subject.getValue());		
		
		// Whether the certificate file path or the directory is returned depends on usesCertPath.
		return this.x509Util.usesCertPath() ? this.certPath : this.dirPath;
	}
		
	/**
	 * 정책번호를 한글로 변환하여 반환하다.
	 * @return 정책번호 문자열
	 */
	public String getPolicy() {
		try{
			this.policy = this.x509Util.getPolicy();
			// A null policy is handled like a failure and falls back to a label chosen by a
			// case-sensitive "KISA" match in dirPath.
			if(this.policy == null) {throw new Exception();}
		}catch(Exception e) {
			this.policy = this.dirPath.indexOf("KISA") != -1 ? "최상위CA" : "공인CA";
		}
		
		return this.policy;
	}
	
	/**
	 * 정책번호를 문자열로 반환하다.
	 * @return 정책번호 숫자열
	 */
	public String getPolicyNumString()
	{
		try
		{
			// Only KSException triggers the fallback. A null result is returned unchanged, unlike
			// in getPolicy.
			this.policy = this.x509Util.getPolicyNumString();
		}
		catch (KSException e)
		{
			this.policy = this.dirPath.indexOf("KISA") != -1 ? "최상위CA" : "공인CA";
		}
		return this.policy;
	}
	
	/**
	 * 인증서의 공개키를 byte[] 형태로 반환한다.
	 * @return 공개키
	 */
	public byte[] getPublicKey() {
		return this.x509Util.getSubjectPublicKey_ByteArray();
	}
	
	/**
	 * 인증서의 공개키를 16진수 문자열로 반환한다.
	 * @return 소문자로 공개키
	 */
	public String getPublicKey_HexLow() {
		String publicKeyHexLow = HexCodec.toLowerHex(this.x509Util.getSubjectPublicKey_ByteArray());
		return publicKeyHexLow;
	}
	
	/**
	 * 인증서의 공개키를 16진수 문자열로 반환한다.
	 * @return 대문자의 공개키
	 */
	public String getPublicKey_HexUpper() {
		String publicKeyHexUpper = HexCodec.toUpperHex(this.x509Util.getSubjectPublicKey_ByteArray());
		return publicKeyHexUpper;
	}
	
	/**
	 * 16진수로 인증서의 일렬번호를 반환한다.
	 * @return 16진수 인증서 일렬번호
	 */
	public String getSerialNumberHex() {
		return this.x509Util.getSerialNumberHex();
	}
	
	/**
	 * 정수로 인증서의 일렬번호를 반환한다.
	 * @return 정수 인증서 일렬번호
	 */
	public String getSerialNumberInt() {
		return this.x509Util.getSerialNumberInt();
	}
		
	/**
	 * 인증서에 대한 서명 알고리즘을 반환한다.
	 * @return 서명 알고리즘 명
	 */
	public String getSignatureAlgorithm() {
		return this.x509Util.getSignatureAlgorithm();
	}
	
	/**
	 * 인증서 소유자의 분류이름(Distinguish Name)을 반환한다.
	 * @return 소유자 분류이름
	 */
	public String getSubjectDn() {
		return this.x509Util.getSubjectDn();
	}
	
	/**
	 * 인증서 소유자의 이름을 반환한다.
	 * @return 소유자 이름 
	 */
	public String getSubjectName() {
		subjectName = this.x509Util.getSubjectNameOnly();
		return new String(subjectName.getBytes());
	}
	
	/**
	 * 인증서 버전을 반환한다.
	 * @return 인증서 버전
	 */
	public String getVersion() {
		return this.x509Util.getVersion();
	}
	
	/**
	 * VID 데이터 byte[] 형태로 반환한다 VID 생성
	 * @return VID 데이터 
	 */
	public byte[] getVidMsg() {
		return this.x509Util.getVidMsg();
	}
	
	/**
	 * 인증서의 유효기간이 만료되었는 지 확인한다.
	 * @return 만료되었다면 true, 그렇지 않으면 false
	 */
	public boolean isExpired() {
		// Reads the first 12 characters as YYMMDDhhmmss and prefixes the century "20", so
		// "301231235959" becomes 2030-12-31 23:59:59. The month is reduced by one because
		// GregorianCalendar months start at 0.
		String strDateTime = new String(this.x509Util.getNotAfterTime(0));
		int nYear = Integer.parseInt("20"+strDateTime.substring(0,2));
		int nMonth = Integer.parseInt(strDateTime.substring(2,4)) - 1;
		int nDate = Integer.parseInt(strDateTime.substring(4,6));
		int nHour = Integer.parseInt(strDateTime.substring(6,8));
		int nMinute = Integer.parseInt(strDateTime.substring(8,10));
		int nSecond = Integer.parseInt(strDateTime.substring(10,12));
		
		GregorianCalendar gregorianCalendar = new GregorianCalendar(nYear, nMonth, nDate);
		gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, nHour);
		gregorianCalendar.set(GregorianCalendar.MINUTE, nMinute);
		gregorianCalendar.set(GregorianCalendar.SECOND, nSecond);
		
		// An expiry instant equal to the current time counts as expired, because only a strictly
		// later instant is valid.
		this.expired = gregorianCalendar.after(new GregorianCalendar()) != true;
		return this.expired;
	}
	
	/**
	 * 인증서의 기준 시각과 현재 시각의 차이를 비교한다.
	 * @return 31일보다 많이 남았으면 1, 31일 이내로 남았으면 0, 이미 지났으면 -1
	 */
	public int isExpiredTime() {
		// The reference time here comes from getLimitTime rather than the notAfter value, but it
		// is parsed the same YYMMDDhhmmss way.
		String strDateTime = new String(this.x509Util.getLimitTime(0));
		int nYear = Integer.parseInt("20"+strDateTime.substring(0,2));
		int nMonth = Integer.parseInt(strDateTime.substring(2,4)) - 1;
		int nDate = Integer.parseInt(strDateTime.substring(4,6));
		int nHour = Integer.parseInt(strDateTime.substring(6,8));
		int nMinute = Integer.parseInt(strDateTime.substring(8,10));
		int nSecond = Integer.parseInt(strDateTime.substring(10,12));
		
		GregorianCalendar gregorianCalendar = new GregorianCalendar(nYear, nMonth, nDate);
		gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, nHour);
		gregorianCalendar.set(GregorianCalendar.MINUTE, nMinute);
		gregorianCalendar.set(GregorianCalendar.SECOND, nSecond);
		
		// The gap is in milliseconds. A gap from 0 up to and including exactly 31 days returns 0.
		long timegap = gregorianCalendar.getTimeInMillis() - new GregorianCalendar().getTimeInMillis();
	
		// 2678400000ms = 31일
		if (timegap >= 0)
			return timegap > 2678400000l ? 1 : 0;
		else 
			return timegap < 0 ? -1 : timegap == 0 ? 0: 1;
		
	}
}
