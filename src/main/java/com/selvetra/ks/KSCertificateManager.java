/*
 * Writes a certificate and key, with an optional KM pair, under a directory derived from the
 * parsed certificate, and reads key material back from a KSCertificate. All three save variants go
 * through save, which returns false for missing input or a certificate that fails to parse. It
 * returns true only when signPri.key ends up as long as the key passed.
 */
package com.selvetra.ks;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 받아온 인증서와 개인키를 NPKI 폴더에 저장하고, 인증서의 키 파일을 읽는다.
 * 저장 위치: <기본 경로>/NPKI/<발급기관 O>/USER/<소유자 DN>/ (KSCertificateLoader가 읽는 구조)
 */
public class KSCertificateManager {

	public static boolean saveCertAndKey(byte[] cert, byte[] key, Context context) throws IOException {
		return save(null, cert, key, null, null, context);
	}

	public static boolean saveCertAndKey(String name, byte[] cert, byte[] key, Context context) throws IOException {
		return save(name, cert, key, null, null, context);
	}

	public static boolean saveCertAndKey_Sign_Km(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context context) throws IOException {
		return save(null, cert, key, kmCert, kmKey, context);
	}

	private static boolean save(String name, byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context context) throws IOException {
		if (cert == null || key == null) return false;
		KSCertificate certificate;
		try {
			// Parsing comes first because the directory path needs the issuer name and subject DN.
			certificate = new KSCertificate(cert, "");
		} catch (KSException e) {
			return false;
		}
		// External storage is used when it is mounted; otherwise the app's data directory is built
		// from the package name.
		String base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? CertificateSource.sdCardPath : "/data/data/" + context.getPackageName();
		File dir = new File(base + "/NPKI/" + certificate.getIssuerName() + "/USER/"
				+ (name != null ? name : certificate.getSubjectDn()));
		// An existing directory is reused, and a failure to create one throws IOException instead
		// of returning false.
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Error : Cannot make " + dir);
		KSUtil.saveFileAppend(dir + "/signCert.der", cert, false);
		KSUtil.saveFileAppend(dir + "/signPri.key", key, false);
		// The KM files are written only when both KM parts are present; one of them alone is
		// skipped.
		if (kmCert != null && kmKey != null) {
			KSUtil.saveFileAppend(dir + "/kmCert.der", kmCert, false);
			KSUtil.saveFileAppend(dir + "/kmPri.key", kmKey, false);
		}
		// Only the key file's length is compared, so the certificate files are not checked here.
		return new File(dir, "signPri.key").length() == key.length;
	}

	public static byte[] getPri(KSCertificate certificate) {
		return certificate.getKeyByteArray();
	}

	public static byte[] getKmCert(KSCertificate certificate) {
		return certificate.getKmCertByteArray();
	}

	public static byte[] getKmPri(KSCertificate certificate) {
		return certificate.getKmKeyByteArray();
	}
}
