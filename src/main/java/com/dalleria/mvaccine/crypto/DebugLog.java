/*
 * Static helpers with no state: besides the empty logging entry points, one maps a digit value to
 * its character in a radix and one tests for control characters.
 */
package com.dalleria.mvaccine.crypto;

// Logging is disabled: the log methods do nothing.
public final class DebugLog
{
	private static final String LOG_TAG = "lumen";

	public static void dumpBytes(byte[] bytes) {
	}
	
	/**
	 * Returns '0'-'9' below 10 and lowercase letters above, so 11 in radix 16 gives 'b'; a digit
	 * outside 0..radix-1 or a radix outside 2..36 yields '\0'.
	 */
	public static char digitChar(int sign, int dstRadix) {		
		if ((sign >= dstRadix) || (sign < 0)) {
			return '\0';
		}
		if ((dstRadix < 2) || (dstRadix > 36)) {
			return '\0';
		}
		if (sign < 10) {
			return (char)(48 + sign);
		}
		return (char)(97 + (sign - 10));
	}

	public static void logBytesRange(String tag, byte[] data, int startPos, int endPos) {
	}
	
	/**
	 * True for 0-31 and for 127-159.
	 */
	public static boolean isControlChar(char c) {
		return ((c <= 159) && ((c <= 31) || (c >= 127)));
	}

	public static void logBytes(String description, byte[] bytes) {
	}

	public static void logInfo(String tag, String description) {
	}

	public static void logError(String tag, String description) {
	}

	public static void logVerbose(String description) {
	}

	public static void logWarn(String tag, String description) {
	}
	
	public static void logDebug(String description) {
	}
}
