/*
 * Callbacks a TransKey host Activity gets: each field's result by index, then doNext.
 */
package com.nortevia.xecure.ui.transkey;

public interface TransKeyResultInterface {
	void setTransKeyResult(int index, String encrypted);

	void setTransKeyResult(int index, byte[] plain);

	void doNext();
}
