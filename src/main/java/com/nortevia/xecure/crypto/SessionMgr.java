package com.nortevia.xecure.crypto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The core's secure sessions by XGate address. Records are tab-separated: list row "addr, session,
 * user"; detail "state, connect time, server cert, user cert". An unknown address gives empty fields.
 * XecureSmart records a session when a call naming the page's server (xaddr) signed with a certificate.
 */
public class SessionMgr {
	private static SessionMgr mInstance;

	private final Map<String, String[]> mSessions = new LinkedHashMap<String, String[]>();

	public static synchronized SessionMgr getInstance() {
		if (mInstance == null)
			mInstance = new SessionMgr();
		return mInstance;
	}

	/**
	 * The page's server with the certificate used there: list row (addr, addr, user DN), detail (1 user
	 * SSL, now, no server cert, user DN), the certificate's full record and an empty server certificate
	 * record (the core has no server certificate).
	 */
	public synchronized void addSession(String xgate, int mediaID, String subjectDN) {
		String cert = CertMgr.getInstance().getCertTree(mediaID, 2, 20, 0, subjectDN, null).split("\n")[0];
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		mSessions.put(xgate, new String[] { xgate, subjectDN, "1\t" + time + "\t\t" + subjectDN, cert, "\t\t\t\t\t\t\t\t" });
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
		return s == null ? "\t\t\t\t\t\t\t\t" : s[4];
	}

	public synchronized String getSessionUserCert(String xgate) {
		String[] s = mSessions.get(xgate);
		return s == null ? "\t\t\t\t\t\t\t\t" : s[3];
	}

	public synchronized int deleteSession(String xgate) {
		return mSessions.remove(xgate) == null ? -1 : 0;
	}
}
