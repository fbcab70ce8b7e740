/*
 * A single callback with no arguments, run through onCallBack.
 */
package com.nortevia.xecure.util;

public interface CallBack {
	void onCallBack();
}
