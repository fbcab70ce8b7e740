package com.nortevia.xecure.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * What the file sign/envelope/upload operations share: the file being worked on, its progress
 * (0-100, read from another thread while the operation runs) and cancelling.
 */
abstract class XSFileTask {
	static final Provider BC = new BouncyCastleProvider();

	protected final long mSessionID;
	protected volatile boolean mCanceled;
	protected volatile int mPercent;
	protected volatile String mFileName = "";

	XSFileTask(long sessionID) {
		mSessionID = sessionID;
	}

	public void cancel() {
		mCanceled = true;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getPercent() {
		return mPercent;
	}

	/** Reads the input file (progress up to 50%); null when cancelled. */
	byte[] read(String path) throws IOException {
		File f = new File(path);
		mFileName = f.getName();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[8192];
			long total = Math.max(1, f.length());
			for (int n; (n = in.read(buf)) > 0;) {
				if (mCanceled)
					return null;
				out.write(buf, 0, n);
				mPercent = (int) (out.size() * 50L / total);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	void write(String path, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		mPercent = 100;
	}
}
