package com.nortevia.xecurekeypad;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keypad engine of one XKEditText: random opaque indexes for the keys of a layout, the
 * index-to-character map and the input buffer. E2E: a session (id, token, lifetime) opened at the
 * keypad service URL; the input leaves as AES data keyed from the session token.
 */
public class XKCoreWrapper {

	// Characters of each keypad type, in the order the keypads hand out indexes and images:
	// 0 number; 1 qwerty (10 digits, 26 lower, 26 upper, 32 symbols, space)
	private static final String[] mTables = {
		"0123456789",
		"1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM!@#$%^&*()-_=+[]{}\\|;:'\",.<>/?`~ "
	};

	private final SecureRandom mRandom = new SecureRandom();
	private final HashMap<Integer, Character> mIndexMap = new HashMap<Integer, Character>();
	private final ArrayList<Integer> mInput = new ArrayList<Integer>();
	private String mIndex = null;

	private String mE2ESessionID = null;
	private String mE2EToken = null;
	private int mE2ESessionTime = 0;

	public synchronized String makeIndex(int type) {
		String table = mTables[type];
		mIndexMap.clear();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < table.length(); i++) {
			int index;
			do {
				index = mRandom.nextInt(1000000000);
			} while (mIndexMap.containsKey(index));
			mIndexMap.put(index, table.charAt(i));
			if (i > 0)
				sb.append(',');
			sb.append(index);
		}
		mIndex = sb.toString();
		return mIndex;
	}

	// Opens an E2E session at url (answer: "sessionid,token,seconds"), then makes the indexes
	public String makeIndexE2E(int type, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String[] session;
			try {
				session = in.readLine().trim().split(",");
			} finally {
				in.close();
				conn.disconnect();
			}
			synchronized (this) {
				mE2ESessionID = session[0];
				mE2EToken = session[1];
				mE2ESessionTime = Integer.parseInt(session[2]);
			}
		} catch (Exception e) {
			return null;
		}
		return makeIndex(type);
	}

	public String getIndexText(int type) {
		String table = mTables[type];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < table.length(); i++) {
			if (i > 0)
				sb.append('\t');
			sb.append(table.charAt(i));
		}
		return sb.toString();
	}

	public synchronized String getIndex() {
		return mIndex;
	}

	public synchronized String getIndexE2E() {
		return mIndex;
	}

	public synchronized int putIndex(String index) {
		mInput.add(Integer.valueOf(index));
		return mInput.size();
	}

	public synchronized void deleteIndex() {
		if (!mInput.isEmpty())
			mInput.remove(mInput.size() - 1);
	}

	public synchronized void clearIndex() {
		mInput.clear();
	}

	public synchronized int getIndexCount() {
		return mInput.size();
	}

	public synchronized int getE2ESessionTime() {
		return mE2ESessionTime;
	}

	public synchronized String getE2ESessionID() {
		return mE2ESessionID;
	}

	public synchronized String getE2EToken() {
		return mE2EToken;
	}

	// The typed text
	public synchronized String getData() {
		StringBuilder sb = new StringBuilder();
		for (Integer index : mInput) {
			Character c = mIndexMap.get(index);
			if (c != null)
				sb.append(c.charValue());
		}
		return sb.toString();
	}

	// The typed text for the E2E server: hex of AES/ECB/PKCS5 with key = SHA-256(token)[0..16]
	public String getDataE2E() {
		String token = getE2EToken();
		if (token == null)
			return null;
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(token.getBytes("UTF-8")), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] enc = cipher.doFinal(getData().getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : enc)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
