package com.nortevia.xecurekeypad;

/**
 * Constants shared by XKEditText and the keypad activities.
 */
public final class XKConstants {
	// Intent extra that carries the XKParcelableParams to the keypad activity
	public static final String XKKeypadParcelableParams = "XKKeypadParcelableParams";
	// Request code of the keypad activity (XecureKeypadUtil calls 70000 the keypad activity)
	public static final int XKKeypadRequestCode = 70000;

	private XKConstants() {
	}
}
