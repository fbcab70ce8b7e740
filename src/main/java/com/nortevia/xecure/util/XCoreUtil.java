/*
 * Holds the last error message in a static field and reads and writes the "xecure_config"
 * preferences for the external path and a software token PIN. The PIN is kept only as a SHA-256
 * hex digest. The first login to an empty store sets it, and later logins compare digests. A lock
 * flag refuses every login until initSoftwareToken deletes the token directory and both keys.
 */
package com.nortevia.xecure.util;

import java.io.File;
import java.security.MessageDigest;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortevia.xecure.XApplication;

/**
 * Core state: last error, external storage path and the software token's PIN (kept across starts
 * in the "xecure_config" preferences).
 */
public class XCoreUtil {
	private static XCoreUtil mInstance;
	private static String mLastErrMsg = "";

	public static synchronized XCoreUtil getInstance() {
		if (mInstance == null)
			mInstance = new XCoreUtil();
		return mInstance;
	}

	public static SharedPreferences prefs() {
		return XApplication.getContext().getSharedPreferences("xecure_config", Context.MODE_PRIVATE);
	}

	/**
	 * This is static so callers without the instance can record an error. The message is shared by
	 * every instance, and lastErrMsg returns it.
	 */
	public static void setError(String msg) {
		mLastErrMsg = msg;
	}

	public String lastErrMsg() {
		return mLastErrMsg;
	}

	public void resetError() {
		mLastErrMsg = "";
	}

	public String getExternalPath() {
		return prefs().getString("external_path", "");
	}

	public void setExternalPath(String path) {
		prefs().edit().putString("external_path", path).commit();
	}

	public boolean isSoftwareTokenPINLocked() {
		return prefs().getBoolean("pkcs11_locked", false);
	}

	/** Empties the software token: its certificates, PIN and lock. */
	public int initSoftwareToken() {
		deleteAll(new File(XApplication.getContext().getFilesDir(), "pkcs11"));
		prefs().edit().remove("pkcs11_pin").remove("pkcs11_locked").commit();
		return 0;
	}

	public void lockSoftwareTokenPIN() {
		prefs().edit().putBoolean("pkcs11_locked", true).commit();
	}

	/** The first login of an empty token sets its PIN. */
	public int loginPKCS11(String label, String pin) {
		// A locked token fails before the stored digest is read, so even the right PIN gives -1.
		if (isSoftwareTokenPINLocked())
			return -1;
		String stored = prefs().getString("pkcs11_pin", null);
		if (stored == null) {
			prefs().edit().putString("pkcs11_pin", hash(pin)).commit();
			return 0;
		}
		return stored.equals(hash(pin)) ? 0 : -1;
	}

	public int changeSoftwareTokenPIN(String oldPin, String newPin) {
		// Because the old PIN is checked through login, an empty store first takes oldPin as its
		// PIN, then replaces it with the digest of newPin.
		if (loginPKCS11(null, oldPin) != 0)
			return -1;
		prefs().edit().putString("pkcs11_pin", hash(newPin)).commit();
		return 0;
	}

	private static String hash(String pin) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(pin.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deleteAll(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File x : files)
				deleteAll(x);
		f.delete();
	}
}
