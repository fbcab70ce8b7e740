/*
 * A key button holds three indexes, one per layer, and getIndex picks one from its shift and
 * symbol flags. It can also keep a popup that it shows below itself at stored offsets.
 */
package com.nortevia.xecurekeypad;

import android.content.Context;
import android.widget.Button;
import android.widget.PopupWindow;

/**
 * A key of the keypad. It holds opaque indexes (one per layer: lower, upper, symbol), never the
 * character it shows. -1 marks a blank key.
 */
public class XKKeyButton extends Button {

	private int mLowerIndex = -1;
	private int mUpperIndex = -1;
	private int mSymbolIndex = -1;
	private boolean mShiftMode = false;
	private boolean mSymbolMode = false;
	private int mClickedImageID = 0;

	private PopupWindow mPopupWindow = null;
	private int mPopupXOff = 0;
	private int mPopupYOff = 0;

	public XKKeyButton(Context context) {
		super(context);
	}

	public void initKeyButton() {
		// Returns the key to a blank state (-1 on every layer) with both modes off.
		mLowerIndex = mUpperIndex = mSymbolIndex = -1;
		mShiftMode = mSymbolMode = false;
	}

	public void setIndex(int index) {
		// The same index on every layer means mode changes never alter what getIndex returns.
		setIndex(index, index, index);
	}

	public void setIndex(int lower, int upper, int symbol) {
		mLowerIndex = lower;
		mUpperIndex = upper;
		mSymbolIndex = symbol;
	}

	public int getIndex() {
		// Symbol mode wins over shift; with both flags on, mSymbolIndex is returned.
		if (mSymbolMode)
			return mSymbolIndex;
		return mShiftMode ? mUpperIndex : mLowerIndex;
	}

	public void setShiftMode(boolean shiftMode) {
		mShiftMode = shiftMode;
	}

	public void setSymbolMode(boolean symbolMode) {
		mSymbolMode = symbolMode;
	}

	public void setClickedImageID(int id) {
		mClickedImageID = id;
	}

	public int getClickedImageID() {
		return mClickedImageID;
	}

	public void setPopupWindow(PopupWindow popupWindow, int xOff, int yOff) {
		mPopupWindow = popupWindow;
		mPopupXOff = xOff;
		mPopupYOff = yOff;
	}

	public void showPopupWindow() {
		// With no popup set, both show and dismiss do nothing.
		if (mPopupWindow != null)
			mPopupWindow.showAsDropDown(this, mPopupXOff, mPopupYOff);
	}

	public void dismissPopupWindow() {
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
	}
}
