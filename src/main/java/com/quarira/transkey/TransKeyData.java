/*
 * Holds a TransKeyView's settings and input state in a Serializable object whose package-private
 * fields are written and read directly by classes in the same package.
 */
package com.quarira.transkey;

import java.io.Serializable;

// State of a TransKeyView, kept so the view can be rebuilt by copyFromData.
public class TransKeyData implements Serializable {
	private static final long serialVersionUID = 1L;

	int layoutType;
	int inputType;
	int initialKeypad;
	int requiredLength;
	int minLength;
	int uniqueIdMode;
	int linePadding;
	int topPadding;
	int highestTopPadding;
	int shrinkPercent;
	int textSize;
	int keyRowSpacing;
	int keyColSpacing;
	int buttonStyle;
	int inputCount;
	int lastKeypadType;

	String title;
	String hint;
	String overflowMessage;
	String minMessageTitle;
	String dialogTitle;
	/**
	 * Starts empty rather than null, so appending or reading its length works before any input.
	 */
	String inputString = "";

	boolean dialogMode;
	boolean blockSpace;
	boolean symbolToggle;
	boolean upperFixMode;
	boolean cursorVisible;
	boolean soundEnabled;
	boolean shuffle;
	boolean randomizeKeys;
	boolean upperToggle;
	boolean useClearButton;
	boolean useNumpadCancel;
	boolean maskImmediately;

	byte[] cipherData;
	/**
	 * Five slots, each null until a StringBuffer is put there.
	 */
	StringBuffer[] keyCharsCache = new StringBuffer[5];
}
