/*
 * Parses a "xecurekeypad" URL into a class name, function name, callback, user callback name,
 * session id and decoded argument values. The caller checks the scheme, then calls parseWebRequest
 * before using any getter.
 */
package com.nortevia.xecurekeypad.webconnect;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class XKSWebRequest {
	private String mURL = null;
	private String mClassName = null;
	private String mFunctionName = null;
	private String mSessionID = null;
	private String mCallback = null;
	private String mUserCallbackName = null;
	private ArrayList<String> mArguments = null;
	private String mKeyPadType = null;

	public XKSWebRequest(String url) {
		mURL = url;
	}

	/**
	 * The prefix check ignores case under the default locale; 0 means a keypad URL and -1 anything
	 * else.
	 */
	public int checkXKScheme() {
		if (!mURL
				.toLowerCase(Locale.getDefault())
				.startsWith("xecurekeypad"))
			return -1;
		return 0;
	}

	public int parseWebRequest() {
		StringTokenizer sharpToken = new StringTokenizer(mURL, "?");
		String mainSection = sharpToken.nextToken();
		String paramSection = sharpToken.nextToken();

		String[] tokens = mainSection.split("/", 6);
		mSessionID = tokens[5];
		mUserCallbackName = tokens[4];

		String[] names = tokens[2].split("\\.");
		if (names.length != 3)
			return -1;
		mClassName = names[0];
		mFunctionName = names[1];
		mCallback = names[2] + "." + tokens[3];

		tokens = paramSection.split("&");
		mArguments = new ArrayList<String>();

		for (int i = 0; i < tokens.length; i++) {
			String[] paramTokens = tokens[i].split("=", 2);
			try {
				// Only values are kept, URL-decoded as UTF-8 and in query order; parameter names
				// are dropped.
				mArguments.add(URLDecoder.decode(paramTokens[1], "utf-8"));
			} catch (UnsupportedEncodingException e) {
				return -1;
			}
		}

		mKeyPadType = setKeypadType();

		return 0;
	}

	/**
	 * Keeps only the lowercase a-z letters of the list's text, so "[qwerty]" gives "qwerty" and
	 * "[number, x]" gives "numberx". A list holding only "null" gives "".
	 */
	private String setKeypadType() {
		String src = mArguments.toString();
		String res = "";

		if (!src.equals("[null]")) {
			for (int i = 0; i < src.length(); i++) {
				if (src.charAt(i) >= 'a' && src.charAt(i) <= 'z') {
					res = res + src.charAt(i);
				}
			}
		}

		return res;
	}

	public String getSessionID() {
		return mSessionID;
	}

	public String getClassName() {
		return mClassName;
	}

	public String getFunctionName() {
		return mFunctionName;
	}

	public String getCallback() {
		return mCallback;
	}

	public String getUserCallbackName() {
		return mUserCallbackName;
	}

	public ArrayList<String> getArguments() {
		return mArguments;
	}

	public String getKeypadType() {
		return mKeyPadType;
	}
}
