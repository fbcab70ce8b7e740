/*
 * A plain TextView; the constructor ignores the TransKeyView and passes only the context.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

public class DisplayTextView extends TextView {
	public DisplayTextView(TransKeyView view, Context context) {
		super(context);
	}
}
