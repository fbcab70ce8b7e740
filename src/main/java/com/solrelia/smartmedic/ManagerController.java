/*
 * Wraps a SmartMedicJni made for each controller to ask the native engine about removed and
 * detected packages, and asks DisplayManager for presentation displays to spot mirroring. The
 * static checks return sets so callers can test for emptiness; CheckRmControl builds a new
 * controller, and with it a new SmartMedicJni, on each call.
 */
package com.solrelia.smartmedic;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.solrelia.smartmedic.core.SmartMedicJni;

import java.util.HashSet;
import java.util.Set;

/**
 * Remote-control app detection, through the engine's natives; screen mirroring through DisplayManager.
 */
public class ManagerController {
	public interface CkRmActivityListener {
		void onDetected(String packageName, Activity activity);
	}

	final SmartMedicJni jni;

	public ManagerController(Context context) {
		jni = new SmartMedicJni(context, null);
	}

	public String checkRmAllPkg(Context context) {
		return jni.getRemovedPackageList();
	}

	public static Set<String> CheckRmControl(Context context) {
		Set<String> found = new HashSet<String>();
		String detected = new ManagerController(context).jni.getDetectedPkgInfo();
		// The engine answers with a single string, so the set holds at most one entry and stays
		// empty for a null or empty answer.
		if (detected != null && detected.length() > 0) {
			found.add(detected);
		}
		return found;
	}

	/** Screen mirroring or casting: the names of the presentation displays. */
	public static Set<String> CheckMir(Context context) {
		Set<String> found = new HashSet<String>();
		DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		for (Display display : dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
			found.add(display.getName());
		}
		return found;
	}
}
