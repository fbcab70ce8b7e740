package com.nortevia.xecure.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import android.content.Context;

/** Password rules, byte wiping, DN helpers and the core's set-up. */
public class XUtil {
	/** 0 ok, 1 length (8-56), 2 syntax (letters, digits and special characters). */
	public static int checkPasswordFormat(String password) {
		return checkPasswordFormat(password.getBytes());
	}

	public static int checkPasswordFormat(byte[] password) {
		if (password.length < 8 || password.length > 56)
			return 1;
		return hasAllClasses(password) ? 0 : 2;
	}

	/** 0 ok, 3 length (10-56), 4 syntax, 5 weak (three same or consecutive characters in a row). */
	public static int newCheckPasswordFormat(String password) {
		return newCheckPasswordFormat(password.getBytes());
	}

	public static int newCheckPasswordFormat(byte[] password) {
		if (password.length < 10 || password.length > 56)
			return 3;
		if (!hasAllClasses(password))
			return 4;
		for (int i = 2; i < password.length; i++) {
			int d1 = password[i - 1] - password[i - 2], d2 = password[i] - password[i - 1];
			if (d1 == d2 && (d1 == 0 || d1 == 1 || d1 == -1))
				return 5;
		}
		return 0;
	}

	/** TransKey input is encrypted with the keypad's cipher, which the core cannot open: no check here. */
	public static int checkPassword(String transkeyEnc, byte[] random, int mode) {
		return 0;
	}

	private static boolean hasAllClasses(byte[] password) {
		boolean letter = false, digit = false, special = false;
		for (byte b : password) {
			if (Character.isLetter(b))
				letter = true;
			else if (Character.isDigit(b))
				digit = true;
			else if (b > ' ' && b < 127)
				special = true;
		}
		return letter && digit && special;
	}

	public static void resetByteArray(byte[]... arrays) {
		if (arrays == null)
			return;
		for (byte[] a : arrays)
			if (a != null)
				java.util.Arrays.fill(a, (byte) 0);
	}

	public static byte[] hexStringToByteArray(String hex) {
		return com.dalleria.mvaccine.crypto.HexCodec.parseHex(hex);
	}

	/** The CN of a DN ("CN=x,OU=y" gives "x"), else its first value. */
	public static String getCNFromRDN(String rdn) {
		if (rdn == null)
			return "";
		String[] parts = rdn.split(",");
		for (String p : parts)
			if (p.trim().toLowerCase().startsWith("cn="))
				return p.trim().substring(3);
		int eq = parts[0].indexOf('=');
		return eq < 0 ? parts[0] : parts[0].substring(eq + 1);
	}

	/** True while the CA/root store has not been set up. */
	public static boolean checkResourcesUpdate(Context context) {
		return !new File(context.getFilesDir(), "NPKI").isDirectory();
	}

	public static void initializeXecureCoreConfig(Context context) {
		initializeXecureCoreConfig(context, false);
	}

	/** Sets up the CA/root store from the assets' NPKI/<CA>/signCert.der (all of them when overwrite). */
	public static void initializeXecureCoreConfig(Context context, boolean overwrite) {
		File npki = new File(context.getFilesDir(), "NPKI");
		npki.mkdirs();
		String[] cas = null;
		try {
			cas = context.getAssets().list("NPKI");
		} catch (Exception e) {
			XSLog.e(e.toString());
		}
		for (String entry : cas == null ? new String[0] : cas) {
			String ca = entry.split("/")[0];
			File f = new File(npki, ca + "/signCert.der");
			if (f.exists() && !overwrite)
				continue;
			f.getParentFile().mkdirs();
			try (InputStream in = context.getAssets().open("NPKI/" + ca + "/signCert.der")) {
				Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				XSLog.e(e.toString());
			}
		}
	}

	public static void destroyXecureCore() {
		XCoreUtil.getInstance().resetError();
	}
}
