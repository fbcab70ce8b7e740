package com.nortevia.xecure;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.crypto.XSFileSign;
import com.nortevia.xecure.ui.crypto.*;
import com.nortevia.xecure.ui.transkey.XecureSmartInputVIDWithTransKey;
import com.nortevia.xecure.ui.xkeypad.RequestCertificateWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartInputVIDWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

/**
 * The core object TBrowser hands to its page as the "XecureWeb" JavaScript interface. Each method
 * starts its screen, waits for the screen's result (on the page's bridge thread) and returns it.
 * Result codes: 0 done, -1 cancelled, other values the screen's or the operation's own code.
 */
public class XecureSmart {
	/** 기본 저장매체 (SDCard) */
	public static int mDefaultMediaID = 101;

	private static XecureSmart mInstance;

	public static synchronized XecureSmart getInstance() {
		if (mInstance == null)
			mInstance = new XecureSmart();
		return mInstance;
	}

	private static BlockerActivityResult run(Class<?> screen, Intent extras) {
		return BlockerActivityUtil.startBlockerActivity(XApplication.getContext(),
				extras.setClassName(XApplication.getContext(), screen.getName()));
	}

	private static int code(BlockerActivityResult r) {
		return r.getResultCode() == Activity.RESULT_OK ? 0 : r.getResultCode() == Activity.RESULT_CANCELED ? -1 : r.getResultCode();
	}

	/** The certificate list in a call mode (SignCertSelectWindow.mCallMode*); null when nothing was chosen. */
	private static Intent selectCert(String callMode, String xaddr, String searchValue) {
		BlockerActivityResult r = run(SignCertSelectWindow.class, new Intent().putExtra(SignCertSelectWindow.mPluginSessionIDKey, 0L)
				.putExtra(SignCertSelectWindow.mXaddrKey, xaddr).putExtra(SignCertSelectWindow.mMediaIDKey, mDefaultMediaID)
				.putExtra(SignCertSelectWindow.mSearchValueKey, searchValue == null ? "" : searchValue)
				.putExtra(SignCertSelectWindow.mCertSerialKey, "").putExtra(SignCertSelectWindow.mCallModeKey, callMode));
		return r.getResultCode() == Activity.RESULT_OK ? r.getData() : null;
	}

	/** A call's result; a non-empty one records the session of the page's server with the certificate c. */
	private static String session(String xaddr, Intent c, String result) {
		if (result.length() > 0)
			SessionMgr.getInstance().addSession(xaddr, c.getIntExtra(SignCertSelectWindow.mMediaIDKey, -1), c.getStringExtra("subject_rdn_key"));
		return result;
	}

	/** Confirm the message, choose a certificate and its password: Base64 CMS SignedData of the message ("" if not signed). */
	@JavascriptInterface
	public String signMessage(String xaddr, String plainMessage, String searchValue) {
		if (run(SignMessageConfirm.class, new Intent().putExtra(SignMessageConfirm.mPlainMessageKey, plainMessage))
				.getResultCode() != Activity.RESULT_OK)
			return "";
		Intent c = selectCert(SignCertSelectWindow.mCallModeSign, xaddr, searchValue);
		try {
			return c == null ? "" : session(xaddr, c, Base64.encodeToString(XSFileSign.sign(plainMessage.getBytes("UTF-8"), true,
					c.getIntExtra(SignCertSelectWindow.mMediaIDKey, -1), c.getStringExtra("subject_rdn_key"),
					c.getByteArrayExtra("password_key")), Base64.NO_WRAP));
		} catch (Exception e) {
			return "";
		}
	}

	/** certInfo: the certificate's record (tab-separated fields). 0 continue, -1 stop. */
	@JavascriptInterface
	public int verifyError(String certInfo, String errorMsg) {
		return run(VerifyErrorWindow.class, new Intent().putExtra(VerifyErrorWindow.mCertInfoKey, certInfo)
				.putExtra(VerifyErrorWindow.mErrorMsgKey, errorMsg)).getData().getIntExtra(VerifyErrorWindow.mResultValueKey, -1);
	}

	/** The password typed for an envelope ("" if cancelled). */
	@JavascriptInterface
	public String inputPassword() {
		String pw = run(EnvelopInputPassword.class, new Intent()).getData().getStringExtra(EnvelopInputPassword.mPasswordKey);
		return pw == null ? "" : pw;
	}

	/** keypad 0 plain, 1 Xecure keypad, 2 TransKey; the VID ("" if cancelled). */
	@JavascriptInterface
	public String inputVID(int keypad) {
		Class<?> screen = keypad == 1 ? XecureSmartInputVIDWithXecureKeypad.class
				: keypad == 2 ? XecureSmartInputVIDWithTransKey.class : XecureSmartInputVID.class;
		BlockerActivityResult r = run(screen, new Intent());
		byte[] vid = r.getResultCode() == Activity.RESULT_OK ? r.getData().getByteArrayExtra("vid_key") : null;
		return vid == null ? "" : new String(vid);
	}

	/** The software token's PIN: 0 logged in, -1 cancelled. */
	@JavascriptInterface
	public int loginToken() {
		return code(run(PKCS11Password.class, new Intent()));
	}

	/**
	 * CMP at the CA caAddr:caPort. cmpType 0 request / 2 reissue (reference number and code; the new
	 * password on RequestCertificate, keypad 1 with the Xecure keypad), 1 renew (the certificate and
	 * its old and new password chosen on the certificate list). 0 issued, 3 failed, -1 cancelled.
	 */
	@JavascriptInterface
	public int requestCertificate(int cmpType, String caAddr, int caPort, int caType, String refNum, String authCode,
			String caName, String raName, int keypad) {
		Intent cmp = new Intent().putExtra(CMPProgressDialog.mCMPTypeKey, cmpType).putExtra(CMPProgressDialog.mCAaddrKey, caAddr)
				.putExtra(CMPProgressDialog.mCAportKey, caPort).putExtra(CMPProgressDialog.mCATypeKey, caType)
				.putExtra(CMPProgressDialog.mOptionKey, 0);
		if (cmpType == CMPProgressDialog.mCMP_RENEW) {
			Intent c = selectCert(SignCertSelectWindow.mCallModeRenew, "", "");
			if (c == null)
				return -1;
			cmp.putExtra(CMPProgressDialog.mMediaIDKey, c.getIntExtra(SignCertSelectWindow.mMediaIDKey, -1))
					.putExtra(CMPProgressDialog.mSubjectDNKey, c.getStringExtra("subject_rdn_key"))
					.putExtra(CMPProgressDialog.mOldPasswordKey, c.getByteArrayExtra("old_password_key"))
					.putExtra(CMPProgressDialog.mNewPasswordKey, c.getByteArrayExtra("password_key"));
		} else {
			BlockerActivityResult r = run(keypad == 1 ? RequestCertificateWithXecureKeypad.class : RequestCertificate.class,
					new Intent().putExtra(RequestCertificate.mMediaIDKey, mDefaultMediaID));
			if (r.getResultCode() != Activity.RESULT_OK)
				return -1;
			cmp.putExtra(CMPProgressDialog.mMediaIDKey, r.getData().getIntExtra(RequestCertificate.mMediaIDKey, -1))
					.putExtra(CMPProgressDialog.mPasswordKey, r.getData().getByteArrayExtra(RequestCertificate.mPasswordKey))
					.putExtra(CMPProgressDialog.mRefNumKey, refNum).putExtra(CMPProgressDialog.mAuthCodeKey, authCode)
					.putExtra(CMPProgressDialog.mCANameKey, caName).putExtra(CMPProgressDialog.mRANameKey, raName);
		}
		return code(run(CMPProgressDialog.class, cmp));
	}

	/** Signs a file with a chosen certificate into outDir: the signature file's path ("" if not signed). */
	@JavascriptInterface
	public String fileSign(String xaddr, String inFile, String outDir, String searchValue) {
		Intent c = selectCert(SignCertSelectWindow.mCallModeSign, xaddr, searchValue);
		if (c == null)
			return "";
		BlockerActivityResult r = run(XecureSmartFileSign.class, new Intent().putExtra(XecureSmartFileSign.mSessionIDKey, 0L)
				.putExtra(XecureSmartFileSign.mXaddrKey, xaddr).putExtra(XecureSmartFileSign.mInFilePathKey, inFile)
				.putExtra(XecureSmartFileSign.mOutDirKey, outDir)
				.putExtra(XecureSmartFileSign.mMediaIDKey, c.getIntExtra(SignCertSelectWindow.mMediaIDKey, -1))
				.putExtra(XecureSmartFileSign.mSubjectDNKey, c.getStringExtra("subject_rdn_key"))
				.putExtra(XecureSmartFileSign.mPasswordKey, c.getByteArrayExtra("password_key")));
		return r.getResultCode() == Activity.RESULT_OK ? session(xaddr, c, r.getData().getStringExtra(XecureSmartFileSign.mResultKey)) : "";
	}

	/** Posts a file to host:port/path?query: "OK" or the error. */
	@JavascriptInterface
	public String fileUpload(String xaddr, String host, int port, String path, String query, String inFile) {
		String res = run(XecureSmartFileUpload.class, new Intent().putExtra(XecureSmartFileUpload.mSessionIDKey, 0L)
				.putExtra(XecureSmartFileUpload.mXaddrKey, xaddr).putExtra(XecureSmartFileUpload.mHostNameKey, host)
				.putExtra(XecureSmartFileUpload.mPortKey, port).putExtra(XecureSmartFileUpload.mPathKey, path)
				.putExtra(XecureSmartFileUpload.mQueryStringKey, query).putExtra(XecureSmartFileUpload.mInFilePathKey, inFile)
				.putExtra(XecureSmartFileUpload.mEncStringKey, "")).getData().getStringExtra(XecureSmartFileUpload.mResultKey);
		return res == null ? "" : res;
	}

	private static int fileResult(Class<?> screen, Intent extras, String inFile, String outFile) {
		return run(screen, extras.putExtra("session_id_key", 0L).putExtra("infile_path_key", inFile).putExtra("outfile_path_key", outFile))
				.getData().getIntExtra("result_key", -1);
	}

	/** Envelopes a file to a certificate chosen on the list: 0 done, else the error (-1 none chosen, -2 cancelled on the file screen). */
	@JavascriptInterface
	public int fileEnvelopWithCert(String inFile, String outFile, String searchValue) {
		Intent c = selectCert(SignCertSelectWindow.mCallModeEnvelop, "", searchValue);
		if (c == null)
			return -1;
		return fileResult(XecureSmartFileEnvelopWithCert.class, new Intent()
				.putExtra(XecureSmartFileEnvelopWithCert.mMediaIDListKey, String.valueOf(c.getIntExtra(SignCertSelectWindow.mMediaIDKey, -1)))
				.putExtra(XecureSmartFileEnvelopWithCert.mSubjectDNListKey, c.getStringExtra("subject_rdn_key")), inFile, outFile);
	}

	/** Envelopes a file to a PEM certificate (given as text, else read from pemFile). */
	@JavascriptInterface
	public int fileEnvelopWithPEM(String inFile, String outFile, String pemData, String pemFile) {
		return fileResult(XecureSmartFileEnvelopWithPEM.class, new Intent().putExtra(XecureSmartFileEnvelopWithPEM.mPEMDataKey, pemData)
				.putExtra(XecureSmartFileEnvelopWithPEM.mPEMFileKey, pemFile), inFile, outFile);
	}

	@JavascriptInterface
	public int fileEnvelopWithPasswd(String inFile, String outFile, String password) {
		return fileResult(XecureSmartFileEnvelopWithPasswd.class,
				new Intent().putExtra(XecureSmartFileEnvelopWithPasswd.mPasswordKey, password.getBytes()), inFile, outFile);
	}

	/** De-envelopes a file with the key of a certificate chosen on the list (and its password). */
	@JavascriptInterface
	public int fileDeenvelopWithCert(String inFile, String outFile, String searchValue) {
		Intent c = selectCert(SignCertSelectWindow.mCallModeDecryption, "", searchValue);
		if (c == null)
			return -1;
		return fileResult(XecureSmartFileDeenvelopWithCert.class, new Intent()
				.putExtra(XecureSmartFileDeenvelopWithCert.mMediaIDKey, c.getIntExtra(SignCertSelectWindow.mMediaIDKey, -1))
				.putExtra(XecureSmartFileDeenvelopWithCert.mSubjectDNKey, c.getStringExtra("subject_rdn_key"))
				.putExtra(XecureSmartFileDeenvelopWithCert.mPasswordKey, c.getByteArrayExtra("password_key")), inFile, outFile);
	}

	@JavascriptInterface
	public int fileDeenvelopWithPasswd(String inFile, String outFile, String password) {
		return fileResult(XecureSmartFileDeenvelopWithPasswd.class,
				new Intent().putExtra(XecureSmartFileDeenvelopWithPasswd.mPasswordKey, password.getBytes()), inFile, outFile);
	}
}
