/*
 * Builds and shows a dialog styled with R.style.CustomDialog whose only content is a spinning
 * ProgressBar. The shorter show overloads fill in defaults, such as not cancelable and no cancel
 * listener, and pass them down to the six-argument show. That method returns the dialog already on
 * screen.
 */
package kr.go.pelraro.nip.android;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

public class CustomProgress extends Dialog {

	public CustomProgress(Context context) {
		super(context, R.style.CustomDialog);
	}
	
	public static CustomProgress show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static CustomProgress show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	public static CustomProgress show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static CustomProgress show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

		CustomProgress dialog = new CustomProgress(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);

		ProgressBar pb = new ProgressBar(context);

		// Wrap-content keeps the ProgressBar at its own measured size. ActionBar.LayoutParams
		// extends ViewGroup.MarginLayoutParams, so addContentView accepts it.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);

		dialog.addContentView(pb, lp);
		// The dialog is visible when returned, so callers only need to keep it and dismiss it
		// later.
		dialog.show();

		return dialog;
	}
}
