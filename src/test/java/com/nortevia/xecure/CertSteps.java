package com.nortevia.xecure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.nortevia.xecurekeypad.KeypadDriver;
import com.nortevia.xecurekeypad.XKEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test steps: certificates on both media, menu taps, typing on the Xecure keypad. */
public class CertSteps {
	public static final String PW = "abcd1234!", IDN = "8001011234567";

	public static File app() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	public static File ext() {
		return Environment.getExternalStorageDirectory();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen the activity started last, with that intent. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Taps a list row, then a button of the slide menu it opens. */
	public static void menu(Activity list, int row, String button) {
		ListView l = list.findViewById(android.R.id.list);
		shadowOf(l).performItemClick(row);
		idle();
		KeypadDriver.find(list.getWindow().getDecorView(), button).performClick();
		idle();
	}

	/** Types into an XKEditText on its keypad and hands the result back to the screen. */
	public static void type(Activity a, int id, String text) throws Exception {
		XKEditText f = a.findViewById(id);
		f.performClick();
		shadowOf(a).setCurrentFocus(f); // Robolectric's activity keeps no focus of its own
		Activity k = KeypadDriver.open(a);
		for (char c : text.toCharArray()) {
			String s = String.valueOf(c);
			if (KeypadDriver.find(k.getWindow().getDecorView(), s) != null)
				KeypadDriver.press(k, s);
			else
				KeypadDriver.press(k, "특수문자 전환", s, "특수문자 전환");
		}
		KeypadDriver.press(k, "엔터");
		KeypadDriver.close(a, k);
	}
}
