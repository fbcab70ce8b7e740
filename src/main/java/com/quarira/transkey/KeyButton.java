/*
 * setInfo stores a code and grid position and derives the hit-box edges from origin plus size, so
 * x 10 with width 50 gives right 60. setBallonPos derives the popup anchors from a window position
 * and the current width, so it gives real values only after layout.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageButton;

// One key of a KeypadView with its hit box and popup anchors.
public class KeyButton extends ImageButton {
	public int keyCode;
	public int charCode;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int row;
	public int column;
	public int centerX;
	public int topY;
	public int leftX;
	public int rightX;

	public KeyButton(Context context, int keyCode) {
		super(context);
		this.keyCode = keyCode;
	}

	public void setInfo(int code, int x, int y, int width, int height, int row, int column) {
		this.charCode = code;
		this.left = x;
		this.top = y;
		this.right = x + width;
		this.bottom = y + height;
		this.row = row;
		this.column = column;
	}

	public void setBallonPos(int winX, int winY) {
		this.leftX = winX;
		this.rightX = winX + getWidth();
		this.centerX = winX + getWidth() / 2;
		this.topY = winY;
	}
}
