package com.solrelia.smartmedic;

import android.app.Activity;
import android.content.Context;

import com.solrelia.smartmedic.core.SmartMedicJni;

import java.util.HashSet;
import java.util.Set;

/**
 * Remote-control and screen-mirroring app detection, through the engine's natives.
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
		if (detected != null && detected.length() > 0) {
			found.add(detected);
		}
		return found;
	}

	public static Set<String> CheckMir(Context context) {
		return new HashSet<String>();
	}
}
