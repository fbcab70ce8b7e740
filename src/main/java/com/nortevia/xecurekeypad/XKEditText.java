/*
 * Runs a text field that blocks the system soft keyboard and, on tap, starts a keypad activity for
 * a result. The field hands the keypad its calling activity, itself and its XKCoreWrapper through
 * an XKParcelableParams registry entry keyed by a random per-field ID. The typed data lives in the
 * core wrapper, which getData and the E2E getters read. setXKKeypadViewActivity and setFocus
 * bracket the keypad's lifetime, and setFocus drops the activity reference and the registry entry.
 * The configuration setters only store values that the keypad reads back through the getters.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.UUID;

/**
 * Input field of the secure keypad. A tap opens the keypad activity (XKKeypadView slides over
 * the caller, XKKeypadFullView is full screen) for a result; the field shows one '*' per key and
 * getData() gives the typed text.
 */
public class XKEditText extends EditText {

	private final XKCoreWrapper mXKCoreWrapper = new XKCoreWrapper();
	/**
	 * A new UUID per instance is the registry key, so two fields never share an entry.
	 */
	private final String mKeypadID = UUID.randomUUID().toString();

	private int mXKViewType = 0;		// 0 = over the caller, 1 = full screen
	private int mXKKeypadType = 1;		// 0 = number, 1 = qwerty
	private int mLayoutIdentifier = 0;
	private int mMaxLength = -1;
	private boolean mUseInputButton = false;
	private String mSubTitle = null;
	private String mE2EURL = null;
	private View mViewIncludeEditText = null;
	private Activity mKeypadViewActivity = null;
	private XKKeypadCustomInterface mXKKeypadCustomInterface = null;

	public XKEditText(Context context) {
		super(context);
		// Focusing the field must not bring up the system input method, since input comes from the
		// keypad activity.
		setShowSoftInputOnFocus(false);
	}

	public XKEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShowSoftInputOnFocus(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed, so EditText's own cursor, selection and input handling never
		// runs; only ACTION_UP leads to a click.
		if (event.getAction() == MotionEvent.ACTION_UP)
			performClick();
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		requestFocus();
		startKeypad();
		return true;
	}

	public void startKeypad() {
		Context context = getContext();
		// Walks the ContextWrapper chain down to an Activity, so the field must sit inside one; a
		// context that is neither fails the cast below with ClassCastException.
		while (!(context instanceof Activity) && context instanceof ContextWrapper)
			context = ((ContextWrapper) context).getBaseContext();
		Activity caller = (Activity) context;

		((InputMethodManager) caller.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);

		// Only 1 picks the full-screen activity; any other value, such as the default 0, picks the
		// one over the caller.
		Intent intent = new Intent(caller, mXKViewType == 1 ? XKKeypadFullView.class : XKKeypadView.class);
		// This constructor registers the objects under mKeypadID, and the entry stays until
		// setFocus releases it.
		intent.putExtra(XKConstants.XKKeypadParcelableParams, new XKParcelableParams(caller, this, mXKCoreWrapper, null));
		// The result comes back to the caller's onActivityResult with XKKeypadRequestCode.
		caller.startActivityForResult(intent, XKConstants.XKKeypadRequestCode);
	}

	// Called when the keypad closes: the field takes focus back unless a neighbour took it
	public void setFocus() {
		mKeypadViewActivity = null;
		XKParcelableParams.release(mKeypadID);
		// findFocus on the root is null only when no view in the window holds focus.
		View focused = getRootView().findFocus();
		if (focused == null)
			requestFocus();
	}

	public void setXKKeypadViewActivity(Activity activity) {
		mKeypadViewActivity = activity;
	}

	public String getData() {
		return mXKCoreWrapper.getData();
	}

	public String getDataE2E() {
		return mXKCoreWrapper.getDataE2E();
	}

	public String getE2ESessionID() {
		return mXKCoreWrapper.getE2ESessionID();
	}

	public String getE2EToken() {
		return mXKCoreWrapper.getE2EToken();
	}

	public String getKeypadID() {
		return mKeypadID;
	}

	public void setXKViewType(int viewType) {
		mXKViewType = viewType;
	}

	public int getKeypadViewType() {
		return mXKViewType;
	}

	public void setXKKeypadType(int keypadType) {
		mXKKeypadType = keypadType;
	}

	public int getKeypadType() {
		return mXKKeypadType;
	}

	public void setSubTitle(String subTitle) {
		mSubTitle = subTitle;
	}

	public String getSubTitle() {
		return mSubTitle;
	}

	public void setLayoutIdentifier(int layoutIdentifier) {
		mLayoutIdentifier = layoutIdentifier;
	}

	public int getLayoutIdentifier() {
		return mLayoutIdentifier;
	}

	public void setUseInputButton(boolean useInputButton) {
		mUseInputButton = useInputButton;
	}

	public boolean getUseInputButton() {
		return mUseInputButton;
	}

	public void setXKKeypadMaxLength(int maxLength) {
		mMaxLength = maxLength;
	}

	public int getKeypadMaxLength() {
		return mMaxLength;
	}

	public void setE2EURL(String url) {
		mE2EURL = url;
	}

	public String getE2EURL() {
		return mE2EURL;
	}

	public void setViewIncludeEditText(View view) {
		mViewIncludeEditText = view;
	}

	public View getViewIncludeEditText() {
		return mViewIncludeEditText;
	}

	public void setXKKeypadCustomInterface(XKKeypadCustomInterface customInterface) {
		mXKKeypadCustomInterface = customInterface;
	}

	// Without an app callback, the end of the E2E session clears the input and closes the keypad
	public XKKeypadCustomInterface getXKKeypadCustomInterface() {
		if (mXKKeypadCustomInterface != null)
			return mXKKeypadCustomInterface;
		// Without an app callback, a new fallback object is built on each call.
		return new XKKeypadCustomInterface() {
			@Override
			public void onFinishSessionTime(Context context) {
				// The core index is cleared before the text so the field and the stored data are
				// emptied together.
				mXKCoreWrapper.clearIndex();
				setText("");
				if (mKeypadViewActivity != null)
					mKeypadViewActivity.finish();
			}
		};
	}

	public int getBackgroundID() {
		return 0;
	}

	public int getBackgroundAlpha() {
		return -1;
	}
}
