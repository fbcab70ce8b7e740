package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

/**
 * The result a blocker activity hands back to the core call waiting on it.
 */
public class BlockerActivityResult {
	private int mCode = Activity.RESULT_CANCELED;
	private Intent mData;
	private boolean mDone;

	public void setBlockerResult(int code) {
		setBlockerResult(code, null);
	}

	/** The data is copied as it is now, as if it crossed to another process (screens wipe their arrays on finish). */
	public synchronized void setBlockerResult(int code, Intent data) {
		mCode = code;
		mData = null;
		if (data != null) {
			Parcel p = Parcel.obtain();
			data.writeToParcel(p, 0);
			p.setDataPosition(0);
			mData = Intent.CREATOR.createFromParcel(p);
			p.recycle();
		}
	}

	public synchronized int getResultCode() {
		return mCode;
	}

	/** The result data, or an empty intent. */
	public synchronized Intent getData() {
		return mData != null ? mData : new Intent();
	}

	/** Wakes the caller waiting for this result. */
	synchronized void finish() {
		mDone = true;
		notifyAll();
	}

	synchronized void await() throws InterruptedException {
		while (!mDone)
			wait();
	}
}
