/*
 * Static entry points that forward certificate copying, software-token login and PIN change, and
 * raw file export to the CertMgr and XCoreUtil singletons, returning their results unchanged.
 */
package com.nortevia.xecure.core;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ICCardCore;
import com.nortevia.xecure.util.XCoreUtil;

/** Static entry points of the core (copy between media, software token, raw export; the IC-card ones in ICCardCore). */
public class CoreWrapper extends ICCardCore {
	/**
	 * The a and b arguments are dropped; only the DN, password and the two media IDs reach
	 * CertMgr.saveCert.
	 */
	public static int saveCert(String subjectDN, byte[] password, int srcMediaID, int a, int b, int dstMediaID) {
		return CertMgr.getInstance().saveCert(subjectDN, password, srcMediaID, dstMediaID);
	}

	public static int loginPKCS11(String label, String pin) {
		return XCoreUtil.getInstance().loginPKCS11(label, pin);
	}

	public static int changeSoftwareTokenPIN(String oldPin, String newPin) {
		return XCoreUtil.getInstance().changeSoftwareTokenPIN(oldPin, newPin);
	}

	/**
	 * CertMgr.getRawFile also accepts a certificate path in place of the DN, and gives an empty
	 * array when the file cannot be read.
	 */
	public static byte[] getExportRawSignCert(int mediaID, String dn) {
		return CertMgr.getInstance().getRawFile(mediaID, dn, "signCert.der");
	}

	public static byte[] getExportRawSignKey(int mediaID, String dn) {
		return CertMgr.getInstance().getRawFile(mediaID, dn, "signPri.key");
	}

	public static byte[] getExportRawKmCert(int mediaID, String dn) {
		return CertMgr.getInstance().getRawFile(mediaID, dn, "kmCert.der");
	}

	public static byte[] getExportRawKmKey(int mediaID, String dn) {
		return CertMgr.getInstance().getRawFile(mediaID, dn, "kmPri.key");
	}
}
