/*
 * Reads display metrics and orientation from a context and returns decode's input unchanged.
 * Either load, or init followed by detect, must run before the size getters, because metrics stays
 * null until detect.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

// Hidden-string decoder, and the device profile the keypad sizes itself by.
public class PrefStrings {
	int deviceCategory;
	int deviceType;
	int heightUnit;
	boolean compactLayout;

	private Context context;
	private DisplayMetrics metrics;

	// Hands its argument back.
	public static String decode(String s) {
		return s;
	}

	public void init(Context context) {
		this.context = context;
	}

	public void load(Context context) {
		init(context);
		detect();
	}

	public void detect() {
		metrics = context.getResources().getDisplayMetrics();
	}

	public int getScreenWidth() {
		return metrics.widthPixels;
	}

	public int getScreenHeight() {
		return metrics.heightPixels;
	}

	public float getBaseScale() {
		return metrics.scaledDensity;
	}

	public float getDensity() {
		return metrics.density;
	}

	public boolean isPortrait() {
		// Any orientation other than landscape, including an undefined one, counts as portrait.
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Both layout switches return false whatever the device.
	 */
	public boolean useFixedWidth() {
		return false;
	}

	public boolean useAlternateLayout() {
		return false;
	}
}
