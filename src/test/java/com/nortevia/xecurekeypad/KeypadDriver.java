package com.nortevia.xecurekeypad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Test driver: opens the keypad activity an XKEditText asks for, presses keys, returns its result. */
public class KeypadDriver {

	// Starts the keypad activity the caller asked for and waits until its keys are built
	public static Activity open(Activity caller) throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
		Class<?> cls = Class.forName(r.intent.getComponent().getClassName());
		Activity keypad = (Activity) Robolectric.buildActivity((Class<Activity>) cls, r.intent).setup().get();
		for (int i = 0; i < 500 && find(keypad.getWindow().getDecorView(), "엔터") == null && !keypad.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return keypad;
	}

	public static View find(View v, String desc) {
		if (desc.equals(String.valueOf(v.getContentDescription())) || desc.equals(v.getTag()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), desc);
				if (f != null)
					return f;
			}
		return null;
	}

	// Presses the keys showing these characters (or the named function keys)
	public static void press(Activity keypad, String... keys) {
		for (String k : keys)
			find(keypad.getWindow().getDecorView(), k).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Hands the finished keypad's result to the caller; returns the result code
	public static int close(Activity caller, Activity keypad) {
		ShadowActivity s = shadowOf(keypad);
		shadowOf(caller).receiveResult(keypad.getIntent(), s.getResultCode(), s.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return s.getResultCode();
	}
}
