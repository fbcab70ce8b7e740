/*
 * Static helpers for a keypad: integer lists and a rearrange flag kept in private
 * SharedPreferences, hex and byte conversion, and dp/pixel conversion by screen density. Each save
 * and load pair goes through saveIntListPrefs and readIntArrayPrefs, so a list must be read with
 * the same key and separator it was written with.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Utils {
	/**
	 * Appends the separator after every value, so [3, 7] is stored as 3, separator, 7, separator;
	 * an empty list stores an empty string, and commit writes before returning.
	 */
	public static void saveIntListPrefs(String key, Context context, List<Integer> listofvalues){
		// save prefs
		SharedPreferences sharedPreferences = context.getSharedPreferences(decode(""),
				Context.MODE_PRIVATE);
		String strtest = "";
		for (Integer ss : listofvalues) {
			strtest += ss + PrefStrings.decode("");
		}
		sharedPreferences.edit();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, strtest);
		editor.commit();		
	}

	public static ArrayList<Integer> loadDummyNumberIndexList(Context context){
		ArrayList<Integer> listIndex = readIntArrayPrefs(decode(""), context);
		if (listIndex == null)
			listIndex = new ArrayList<Integer>();
		return listIndex;
	}

	public static void saveDummySymbolIndexList(Context context,List<Integer> listofvalues){
		saveIntListPrefs( PrefStrings.decode(""), context, listofvalues);
	}

	/**
	 * Returns null, not an empty string, for null or empty input.
	 */
	public static String byteArrayToHex(byte[] a) {
		if ((a == null) || (a.length == 0))
			return null;
		StringBuffer sb = new StringBuffer(a.length * 2);
		for (int i = 0; i < a.length; i++) {
			// 0xFF & a[i] turns a signed byte into 0..255, so -1 becomes 255 and "ff"; keeping the
			// last two characters gives two digits per byte.
			String hexString = PrefStrings.decode("") + Integer.toHexString(0xFF & a[i]);
			sb.append(hexString.substring(hexString.length() - 2));
		}
		return sb.toString();
	}

	/**
	 * Odd-length input drops its last character: "0aff" gives {10, -1} and "0af" gives {10};
	 * non-hex characters make parseInt throw NumberFormatException.
	 */
	public static byte[] hexToByteArray(String hex) {
		if ((hex == null) || (hex.length() == 0))
			return null;
		byte[] ba = new byte[hex.length() / 2];
		for (int i = 0; i < ba.length; i++)
			ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return ba;
	}

	public static ArrayList<Integer> readIntArrayPrefs(String strKey, Context context){
		// read prefs
		SharedPreferences mPreferences = context.getSharedPreferences(decode(""),
				Context.MODE_PRIVATE);
		// A missing key reads as the empty string, which gives no tokens and so an empty list,
		// never null.
		String strData = mPreferences.getString(strKey, "");
		StringTokenizer st = new StringTokenizer(strData, PrefStrings.decode(""));
		ArrayList<Integer> arrData = new ArrayList<Integer>();
		while (st.hasMoreTokens())
			arrData.add(Integer.parseInt(st.nextToken()));
		return arrData;	
	}

	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, so at 320 dpi the factor is 2 and 10 dp becomes 20 px;
		// convertPixelsToDp divides by the same factor.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static void setReArrangeKeypad(Context context, boolean rearrangekeyPad) {
		SharedPreferences prefs = context.getSharedPreferences(decode(""), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PrefStrings.decode(""), rearrangekeyPad);
		edit.commit();
	}

	public static boolean getReArrangeKeypad(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(decode(""), Context.MODE_PRIVATE);
		boolean bReturn;
		try {
			// Yields true when the flag was never saved, and also when the stored value can't be
			// read as a boolean.
			bReturn = prefs.getBoolean(PrefStrings.decode(""), true);
		} catch(final Exception e) {
			bReturn = true;
		}
		return bReturn;
	}
	
	public static ArrayList<Integer> loadDummyTextIndexList(Context context){
		ArrayList<Integer> listIndex = readIntArrayPrefs(decode(""), context);
		if (listIndex == null)
			listIndex = new ArrayList<Integer>();
		return listIndex;
	}	

	public static ArrayList<Integer> loadDummySymbolIndexList(Context context){
		ArrayList<Integer> listIndex = readIntArrayPrefs(decode(""), context);
		if (listIndex == null)
			listIndex = new ArrayList<Integer>();
		return listIndex;
	}

	public static void saveDummyNumberIndexList(Context context,List<Integer> listofvalues){
		saveIntListPrefs(decode(""), context, listofvalues);
	}

	public static void saveDummyTextIndexList(Context context,List<Integer> listofvalues){
		saveIntListPrefs(PrefStrings.decode(""), context, listofvalues);
	}
	
	// Walks from the end, XOR-ing characters alternately with 0x67 and 0x38
	public static String decode(String s1) {
		char[] chars = new char[s1.length()];
		// For "abc", index 2 gets 0x67, index 1 gets 0x38 and index 0 gets 0x67; the last
		// character uses 0x67 whatever the length.
		for (int i = s1.length() - 1; i >= 0; i--) {
			chars[i] = (char)(s1.charAt(i) ^ 0x67);
			if (--i < 0)
				break;
			chars[i] = (char)(s1.charAt(i) ^ 0x38);
		}
		return new String(chars);
	}
}
