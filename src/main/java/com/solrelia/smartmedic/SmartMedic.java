/*
 * Keeps the engine's static settings and loads its native library guarded by SmartMedicJni.loaded:
 * init loads only while that flag is false, and repair clears it so the next init loads again.
 * Several checks are thin aliases, isAvailable of hasLibrary and checkInstalled of isLoaded, while
 * isLegacyInstall and checkDevice always return false.
 */
package com.solrelia.smartmedic;

import android.content.Context;

import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Engine settings and bootstrap: loads the engine's native library.
 */
public final class SmartMedic {
	public static boolean enabled, showAlert, vsoMode, useSuffix, isPremium;
	public static String libPath = "";

	public static void init(Context context) {
		if (!SmartMedicJni.loaded) {
			// An empty libPath falls back to the app's native library directory.
			SmartMedicJni.load(libPath.length() > 0 ? libPath : Util.getNativeLibraryDir(context));
		}
	}

	public static boolean isLoaded(Context context) {
		return SmartMedicJni.loaded;
	}

	public static boolean hasLibrary(Context context) {
		return new File(Util.getNativeLibraryDir(context)).isFile();
	}

	public static boolean isAvailable(Context context) {
		return hasLibrary(context);
	}

	public static boolean usesLibraryDir(Context context) {
		return libPath.equals(Util.getNativeLibraryDir(context));
	}

	public static boolean checkInstalled(Context context) {
		return isLoaded(context);
	}

	public static boolean isLegacyInstall(Context context) {
		return false;
	}

	public static boolean checkDevice(Context context) {
		return false;
	}

	public static boolean isEngineReady(Context context, boolean checkIntegrity) {
		init(context);
		// The integrity check runs only when the library is loaded, since && stops at the first
		// false.
		return SmartMedicJni.loaded && Util.checkIntegrity(context, checkIntegrity);
	}

	public static void restoreBackup(String backup, String target) {
		try {
			// Overwrites the target if it exists; a failure is only logged, and VLog writes only
			// when Constants.debug is set.
			Files.copy(new File(backup).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			VLog.log(null, e.getMessage());
		}
	}

	public static void repairFile(Context context, String name) {
		new File(context.getFilesDir(), name).delete();
	}

	public static void repair(Context context) {
		SmartMedicJni.loaded = false;
		init(context);
	}
}
