package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

/**
 * Like XecureKeypadUtil, for the TransKey keypad: prepares the password fields and passes each
 * field's result to the hosting Activity (a TransKeyResultInterface). The TransKey keypad's result
 * extras have no readable names (com.quarira.transkey.TransKeyView puts them under hidden keys), so
 * a field's result is the text it holds.
 */
public class TransKeyUtil {
	/** 보안 키패드 Activity 호출 ID */
	private static final int transKeyID = 70000;

	public void setMTransKey(Activity activity, int[] ids, int[] titles, int[] maxLength, int[] keypadTypes) {
		for (int i = 0; i < ids.length; i++) {
			TextView field = (TextView) activity.findViewById(ids[i]);
			field.setTransformationMethod(new PasswordTransformationMethod());
			if (maxLength != null && maxLength[i] > 0)
				field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength[i]) });
		}
	}

	public void transKeyActivityResult(Activity activity, int requestCode, int resultCode, Intent data, int[] ids) {
		if (requestCode < transKeyID || resultCode != Activity.RESULT_OK)
			return;
		int index = requestCode - transKeyID;
		TransKeyResultInterface delegate = (TransKeyResultInterface) activity;
		if (index < ids.length) {
			String text = ((TextView) activity.findViewById(ids[index])).getText().toString();
			delegate.setTransKeyResult(index, text.length() == 0 ? null : text.getBytes());
		}
		delegate.doNext();
	}

	/** Returns false as soon as any argument is null. */
	public boolean isResultsNotEmpty(byte[]... data) {
		for (byte[] d : data)
			if (d == null)
				return false;
		return true;
	}
}
