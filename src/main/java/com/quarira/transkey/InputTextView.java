/*
 * A plain TextView; the constructor ignores the TransKeyView and uses only the context.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

public class InputTextView extends TextView {
	public InputTextView(TransKeyView view, Context context) {
		super(context);
	}
}
