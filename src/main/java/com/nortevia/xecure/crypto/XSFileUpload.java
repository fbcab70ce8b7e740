/*
 * Reads the file with the shared read (progress up to 50%), POSTs its bytes as
 * application/octet-stream over plain HTTP, then sets progress to 100 once the server answers.
 * Every outcome comes back as a string: "CANCEL", "OK", "HTTP <code>" or the exception's text.
 */
package com.nortevia.xecure.crypto;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Uploads a file by HTTP POST to host:port/path?query; "OK" on a 2xx answer. */
public class XSFileUpload extends XSFileTask {
	public XSFileUpload(long sessionID) {
		super(sessionID);
	}

	public String uploadFile(String xaddr, String path, String query, String host, int port, String inFile, String encString, int option) {
		try {
			byte[] data = read(inFile);
			if (data == null)
				return "CANCEL";
			String q = query == null || query.length() == 0 ? "" : "?" + query;
			HttpURLConnection c = (HttpURLConnection) new URL("http", host, port, path + q).openConnection();
			try {
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = c.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
				int code = c.getResponseCode();
				mPercent = 100;
				// Integer division keeps the leading digit, so 204 / 100 is 2 and gives "OK",
				// while 302 gives "HTTP 302".
				return code / 100 == 2 ? "OK" : "HTTP " + code;
			} finally {
				c.disconnect();
			}
		} catch (Exception e) {
			return e.toString();
		}
	}
}
