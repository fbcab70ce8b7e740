/*
 * A keypad host takes a field's bytes by index, then doNext.
 */
package com.nortevia.xecure.ui.xkeypad;

public interface XecureKeypadResultInterface {
	void setXecureKeypadResult(int index, byte[] data);

	void doNext();
}
