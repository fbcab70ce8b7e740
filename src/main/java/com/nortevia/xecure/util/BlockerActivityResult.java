package com.nortevia.xecure.util;

import android.content.Intent;

/**
 * The result a blocker activity hands back to the core call waiting on it.
 */
public class BlockerActivityResult {
	private int mCode;
	private Intent mData;
	private boolean mDone;

	public void setBlockerResult(int code) {
		setBlockerResult(code, null);
	}

	public synchronized void setBlockerResult(int code, Intent data) {
		mCode = code;
		mData = data;
	}

	/** Wakes the caller waiting for this result. */
	synchronized void finish() {
		mDone = true;
		notifyAll();
	}
}
