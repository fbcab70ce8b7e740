package com.nortevia.xecure.crypto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The core's secure sessions by XGate address. Records are tab-separated: list row "addr, session,
 * user"; detail "state, connect time, server cert, user cert". An unknown address gives empty fields.
 */
public class SessionMgr {
	private static SessionMgr mInstance;

	private final Map<String, String[]> mSessions = new LinkedHashMap<String, String[]>();

	public static synchronized SessionMgr getInstance() {
		if (mInstance == null)
			mInstance = new SessionMgr();
		return mInstance;
	}

	public synchronized String getSessionList() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> e : mSessions.entrySet()) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(e.getKey()).append('\t').append(e.getValue()[0]).append('\t').append(e.getValue()[1]);
		}
		return sb.toString();
	}

	public synchronized String getSessionDetail(String xgate) {
		String[] s = mSessions.get(xgate);
		return s == null ? "\t\t\t" : s[2];
	}

	public synchronized String getSessionServerCert(String xgate) {
		String[] s = mSessions.get(xgate);
		return s == null ? "\t\t\t\t\t\t\t\t" : s[3];
	}

	public synchronized int deleteSession(String xgate) {
		return mSessions.remove(xgate) == null ? -1 : 0;
	}
}
