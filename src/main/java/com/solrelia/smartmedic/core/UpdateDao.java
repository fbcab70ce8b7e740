/*
 * Reads update settings as Properties, the server's by downloading from Constants.comServerUrl and
 * the local ones through Util.loadProperties.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Update information: the server's (downloaded from the COM server) and the local one.
 */
public class UpdateDao {
	public Map loadInfo(Context context) throws IOException {
		File f = Util.downloadFile(context, Constants.comServerUrl, "", "");
		Properties p = new Properties();
		// When no file is downloaded the result is an empty map rather than an error.
		if (f != null) {
			FileInputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				// Closed in finally so a failing load still releases the file.
				in.close();
			}
		}
		return p;
	}

	public Map loadLocal(Context context) {
		return Util.loadProperties(context, "");
	}
}
