/*
 * Full-screen activity that shows the secure keypad for one XKEditText passed in an
 * XKParcelableParams extra. onCreate copies the caller window's flags with FLAG_SECURE added,
 * inflates the layout and finds its views by resource name. It then styles the screen from the
 * edit text and wires the top bar's previous and next buttons. Last, it hands the edit text, a
 * disabled dummy edit text, the core wrapper and the logo image to the XKKeypad and starts it.
 * Closing returns focus to the edit text, and the back key also clears the input.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XKKeypadFullView extends Activity {

	private Activity mCallerActivity = null;
	private Drawable mBlankLogoImage = null;
	private EditText mDummyText = null;

	private XKEditText mXKEditText = null;
	private XKKeypadTopLayout mKeypadTopViewLayout = null;
	private XKCoreWrapper mXKCoreWrapper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		// Every later step reads from params, so this activity needs the extra to start.
		XKParcelableParams params = intent.getParcelableExtra(XKConstants.XKKeypadParcelableParams);

		mCallerActivity = params.getActivity();
		WindowManager.LayoutParams lp = mCallerActivity.getWindow().getAttributes();
		WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
		// Only the caller's flags are carried over; FLAG_SECURE keeps the window content out of
		// screenshots and non-secure displays.
		lp2.flags = lp.flags;
		lp2.flags |= WindowManager.LayoutParams.FLAG_SECURE;
		getWindow().setAttributes(lp2);

		int xkKeypadLayoutId = getResources().getIdentifier(
				"xk_keypad_fullview_activity", "layout", getPackageName());
		setContentView(xkKeypadLayoutId);

		mXKEditText = params.getXKEditText();
		mXKCoreWrapper = params.getXKCoreWrapper();
		mBlankLogoImage = params.getBlankLogoImage();

		mDummyText = (EditText) findViewById(getResources().getIdentifier(
				"xk_keypad_fullview_edittext", "id", getPackageName()));
		// The dummy edit text cannot take focus and the soft keyboard is hidden, so only the
		// secure keypad supplies input.
		mDummyText.setEnabled(false);
		mDummyText.setFocusable(false);
		mDummyText.setFocusableInTouchMode(false);

		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm = (InputMethodManager) super.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mDummyText.getWindowToken(), 0);

		String subTitle = mXKEditText.getSubTitle();
		if (subTitle != null && subTitle.length() > 0) {
			TextView subTitleTextView = (TextView) findViewById(getResources()
					.getIdentifier("xk_keypad_fullview_subtitle", "id", getPackageName()));
			subTitleTextView.setText(subTitle);
		}

		int backgroundResourceId = mXKEditText.getBackgroundID();
		if (backgroundResourceId != 0) {
			Drawable bgDrawable = getResources().getDrawable(backgroundResourceId);
			// An alpha of -1 or lower keeps the drawable's own alpha.
			if (mXKEditText.getBackgroundAlpha() > -1) {
				bgDrawable.setAlpha(mXKEditText.getBackgroundAlpha());
			}

			LinearLayout keypadFullViewLayout = (LinearLayout) findViewById(getResources()
					.getIdentifier("xk_keypad_fullview_layout", "id", getPackageName()));
			keypadFullViewLayout.setBackgroundDrawable(bgDrawable);
		}

		int keypadTopViewLayout = getResources().getIdentifier(
				"xk_keypad_top_layout", "id", getPackageName());
		mKeypadTopViewLayout = (XKKeypadTopLayout) findViewById(keypadTopViewLayout);

		// The top bar is optional in the layout; without it no previous or next navigation is set
		// up.
		if (mKeypadTopViewLayout != null) {
			mKeypadTopViewLayout.initKeypadTopLayout();

			View viewIncludeEditText = mXKEditText.getViewIncludeEditText();
			int nextFocusUpID = mXKEditText.getNextFocusUpId();
			int nextFocusDownID = mXKEditText.getNextFocusDownId();

			// An id of -1 means no focus target and disables the button; when the edit text sits
			// inside another view, that view is passed along with the id.
			if (nextFocusUpID != -1) {
				if (viewIncludeEditText != null) {
					mKeypadTopViewLayout.setPreviousButtonEvent(XKKeypadFullView.this, mCallerActivity,
							viewIncludeEditText, nextFocusUpID);
				}
				else {
					mKeypadTopViewLayout.setPreviousButtonEvent(XKKeypadFullView.this, mCallerActivity, nextFocusUpID);
				}
			}
			else {
				mKeypadTopViewLayout.setPreviousButtonDisable();
			}

			if (nextFocusDownID != -1) {
				if (viewIncludeEditText != null) {
					mKeypadTopViewLayout.setNextButtonEvent(XKKeypadFullView.this, mCallerActivity,
							viewIncludeEditText, nextFocusDownID);
				}
				else {
					mKeypadTopViewLayout.setNextButtonEvent(XKKeypadFullView.this, mCallerActivity, nextFocusDownID);
				}
			}
			else {
				mKeypadTopViewLayout.setNextButtonDisable();
			}

			mKeypadTopViewLayout.setAboveKeypad(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
			mKeypadTopViewLayout.setXKKeypadCustomInterface(mXKEditText.getXKKeypadCustomInterface());
		}

		mXKEditText.setXKKeypadViewActivity(XKKeypadFullView.this);

		XKKeypad keypad = (XKKeypad)findViewById(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
		keypad.setXKEditText(mXKEditText, mDummyText);
		keypad.setXKCoreWrapper(mXKCoreWrapper);
		keypad.setXKBlankLogoImage(mBlankLogoImage);
		// Index creation runs in the keypad's own task; on failure or cancel that task finishes
		// this activity.
		keypad.showXKKeypad();
	}

	@Override
	public void finish() {
		// The session timer is ended only when the edit text has an E2E URL and a top bar exists.
		if (mXKEditText.getE2EURL() != null && mKeypadTopViewLayout != null) {
			mKeypadTopViewLayout.endSessionTimer();
		}
		mXKEditText.setFocus();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Clears both the shown text and the stored indexes, so backing out keeps no partial
		// input.
		mXKEditText.setText("");
		mXKCoreWrapper.clearIndex();
		finish();
	}

}
