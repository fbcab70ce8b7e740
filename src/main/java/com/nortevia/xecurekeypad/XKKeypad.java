/*
 * Hosts a secure keypad as a layout that builds a number keypad (type 0) or a QWERTY keypad (type
 * 1) from the settings of the linked XKEditText. The keypad rows are then added to this view.
 * showXKKeypad starts an AsyncTask: onPreExecute creates the keypad on the UI thread and shows a
 * cancelable progress dialog, the background step asks the keypad to make its index, and
 * onPostExecute either lays out the buttons or ends the hosting activity. The edit text, core
 * wrapper and logo image must be set before showXKKeypad, and for view type 0 so must the caller
 * activity.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class XKKeypad extends RelativeLayout {

	/**
	 * Keypad type read from the edit text: 0 selects the number keypad and 1 the QWERTY keypad;
	 * every helper below acts only on these two values.
	 */
	private int mXKType = 0;
	/**
	 * Only view type 0 reads mLayoutIdentifier and shifts the caller's layout.
	 */
	private int mXKViewType = 0;
	/**
	 * Id of the view in the caller activity that resizeBackgroundLayout moves up.
	 */
	private int mLayoutIdentifier = 0;

	private XKQwertyKeypad mXKQwertyKeypad = null;
	private XKNumberKeypad mXKNumberKeypad = null;
	private XKKeypadTopLayout mXKKeypadTopLayout = null;
	private XKEditText mXKEditText = null;
	private XKCoreWrapper mXKCoreWrapper = null;
	private EditText mDummyEditText = null;
	private Drawable mXKBlankLogoImage = null;
	
	private Activity mCallerActivity = null;
	private Context mContext = null;
	private Activity mActivity = null;

	/**
	 * The context must be an Activity, since it is cast here and later used to find views and to
	 * finish on failure.
	 */
	public XKKeypad(Context context) {
		super(context);
		mContext = context;
		mActivity = (Activity) mContext;
	}

	public XKKeypad(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mActivity = (Activity) mContext;
	}
	
	/**
	 * Called from onPreExecute so the keypad object exists before makeXKKeypadIndex runs on the
	 * background thread; the edit text must already be set because its type picks the keypad.
	 */
	private void initKeypad() {
		mXKType = mXKEditText.getKeypadType();
		mXKViewType = mXKEditText.getKeypadViewType();
		
		if (mXKViewType == 0) {
			mLayoutIdentifier = mXKEditText.getLayoutIdentifier();
		}
		
		switch (mXKType) {
		case 0:
			mXKNumberKeypad = new XKNumberKeypad(mContext);
			mXKNumberKeypad.setXKCoreWrapper(mXKCoreWrapper);
			mXKNumberKeypad.setXKEditText(mXKEditText, mDummyEditText);
			mXKNumberKeypad.setXKBlankLogoImage(mXKBlankLogoImage);
			mXKNumberKeypad.initKeypad();
			break;
		case 1:
			mXKQwertyKeypad = new XKQwertyKeypad(mContext);
			mXKQwertyKeypad.setXKCoreWrapper(mXKCoreWrapper);
			mXKQwertyKeypad.setXKEditText(mXKEditText, mDummyEditText);
			mXKQwertyKeypad.setXKBlankLogoImage(mXKBlankLogoImage);
			mXKQwertyKeypad.initKeypad();
			break;
		}
	}

	/**
	 * Returns the keypad's own result, where 0 means success; any other value makes onPostExecute
	 * finish the activity.
	 */
	private int makeXKKeypadIndex() {
		int ret = 0;
		
		switch (mXKType) {
		case 0:
			ret = mXKNumberKeypad.makeXKKeypadIndex();
			break;
		case 1:
			ret = mXKQwertyKeypad.makeXKKeypadIndex();
			break;
		}
		
		return ret;
	}

	private void setXKKeypadButtonImage() {
		switch (mXKType) {
		case 0:
			mXKNumberKeypad.setXKKeypadButtonImage();
			break;
		case 1:
			mXKQwertyKeypad.setXKKeypadButtonImage();
			break;
		}
	}

	/**
	 * Adds every row of the chosen keypad to this view, then finds the top bar in the activity by
	 * resource name, resizes it and shows it with the keypad.
	 */
	private void setXKKeypad() {
		ArrayList<LinearLayout> keypadLayoutList = null;

		switch (mXKType) {
		case 0:
			mXKNumberKeypad.setXKKeypad();
			keypadLayoutList = mXKNumberKeypad.getXKKeypadLayoutList();
			break;
		case 1:
			mXKQwertyKeypad.setXKKeypad();
			keypadLayoutList = mXKQwertyKeypad.getXKKeypadLayoutList();
			break;
		}

		for(int i=0; i<keypadLayoutList.size(); i++) {
			addView(keypadLayoutList.get(i));
		}

		int keypadTopLayoutId = getResources().getIdentifier(
				"xk_keypad_top_layout", "id", mActivity.getPackageName());
		mXKKeypadTopLayout = (XKKeypadTopLayout) mActivity
				.findViewById(keypadTopLayoutId);
		mXKKeypadTopLayout.resizeKeypadTopLayout();
		mXKKeypadTopLayout.setVisibility(View.VISIBLE);
		mXKKeypadTopLayout.setEnabled(true);

		setVisibility(View.VISIBLE);
		setEnabled(true);
	}

	// Shifts the caller's layout up when the keypad would cover the edit text
	private void resizeBackgroundLayout() {
		int keypadHeight = 0;
		int keypadTopHeight = 0;
		int[] editTextLocation = new int[2];
		mXKEditText.getLocationInWindow(editTextLocation);
		MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams) mXKEditText.getLayoutParams();
		if (layoutParam == null)
			return;
		int bottomMargin = layoutParam.bottomMargin;
		
		switch (mXKType) {
		case 0:
			keypadHeight = mXKNumberKeypad.getXKKeypadHeight();
			break;
		case 1:
			keypadHeight = mXKQwertyKeypad.getXKKeypadHeight();
			break;
		}

		if (mXKKeypadTopLayout != null) {
			keypadTopHeight = mXKKeypadTopLayout.getLayoutParams().height;
		}

		View decorView = mCallerActivity.getWindow().getDecorView();
		View rootView = decorView.getRootView();
		int viewheight = rootView.getHeight();

		// Window y of the edit text's bottom, plus its bottom padding, bottom margin and 4 extra
		// pixels.
		int copyHeight = editTextLocation[1]
				+ mXKEditText.getHeight()
				+ mXKEditText.getPaddingBottom()
				+ bottomMargin + 4;
		// Example: screen 1920, keypad 800, top bar 100, edit text at y 1000 with height 100,
		// padding 10 and margin 20 gives copyHeight 1134 and margin -114, so the layout moves up
		// 114 pixels.
		int margin = viewheight - keypadHeight - keypadTopHeight - copyHeight;

		// A zero or positive margin leaves the layout in place; layout() moves it by margin
		// without changing its size.
		if (margin < 0) {
			mCallerActivity.findViewById(mLayoutIdentifier).
			layout(mCallerActivity.findViewById(mLayoutIdentifier).getLeft(),
					mCallerActivity.findViewById(mLayoutIdentifier).getTop() + margin,
					mCallerActivity.findViewById(mLayoutIdentifier).getRight(),
					mCallerActivity.findViewById(mLayoutIdentifier).getBottom() + margin);
		}
	}

	private void setFirstButtonFocus() {
		switch (mXKType) {
		case 0:
			mXKNumberKeypad.setFirstButtonFocus();
			break;
		case 1:
			mXKQwertyKeypad.setFirstButtonFocus();
			break;
		}
	}

	/**
	 * The active keypad adapts to the new configuration and the top bar is resized before the
	 * default handling runs.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		switch (mXKType) {
		case 0:
			mXKNumberKeypad.changeConfiguration();
			break;
		case 1:
			mXKQwertyKeypad.changeConfiguration();
			break;
		}
		if (mXKKeypadTopLayout != null)
			mXKKeypadTopLayout.resizeKeypadTopLayout();
		super.onConfigurationChanged(newConfig);
	}

	public void setXKEditText(XKEditText editText) {
		mXKEditText = editText;
	}
	
	public void setXKEditText(XKEditText editText, EditText dummyEditText) {
		mXKEditText = editText;
		mDummyEditText = dummyEditText;
	}
	
	public void setXKCoreWrapper(XKCoreWrapper coreWrapper) {
		mXKCoreWrapper = coreWrapper;
	}

	public void setCallerActivity(Activity activity) {
		mCallerActivity = activity;
	}
	
	public void setXKBlankLogoImage(Drawable blankLogoImage) {
		mXKBlankLogoImage = blankLogoImage;
	}

	/**
	 * On Honeycomb and later, execute() runs tasks one at a time, so the thread pool executor is
	 * used to let this task start without waiting for others.
	 */
	public void showXKKeypad() {
		XKKeypadIndexTask task = new XKKeypadIndexTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			task.execute();
		}
	}

	private class XKKeypadIndexTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog mProgressDialog = null;

		@Override
		protected void onPreExecute() {
			initKeypad();
			
			// The back key can cancel the dialog but a touch outside cannot; cancelling dismisses
			// the dialog and cancels the task, which leads to onCancelled.
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("보안키패드를 생성중입니다");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					XKKeypadIndexTask.this.cancel(true);
				}
			});
			mProgressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return makeXKKeypadIndex();
		}

		@Override
		protected void onPostExecute(Integer keypadIndex) {
			// Button images are set before setXKKeypad adds the rows to the view.
			if (keypadIndex == 0) {
				setXKKeypadButtonImage();
				setXKKeypad();
				if (mXKViewType == 0) {
					resizeBackgroundLayout();
	
					// A later layout pass would put the caller layout back in place, so the shift
					// is reapplied after every global layout while this keypad is enabled.
					mCallerActivity.findViewById(mLayoutIdentifier).getViewTreeObserver().
					addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (XKKeypad.this.isEnabled()) {
								XKKeypad.this.resizeBackgroundLayout();
							}
						}
					});
				}
			}
			else {
				// On failure the hosting activity returns result code 200000 with its own intent
				// and closes.
				Intent intent = mActivity.getIntent();
		        mActivity.setResult(200000, intent);
		        mActivity.finish();
			}
			mProgressDialog.dismiss();
			setFirstButtonFocus();
			super.onPostExecute(keypadIndex);
		}

		@Override
		protected void onCancelled() {
			mProgressDialog.dismiss();
			cancel(true);
			Intent intent = mActivity.getIntent();
	        mActivity.setResult(200000, intent);
	        mActivity.finish();
			super.onCancelled();
		}

	}
}
