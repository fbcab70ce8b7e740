/*
 * A plain ImageView; the constructor ignores the TransKeyView and uses only the context.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

public class InputImageView extends ImageView {
	public InputImageView(TransKeyView view, Context context) {
		super(context);
	}
}
