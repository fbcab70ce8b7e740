/*
 * A plain ImageView; the constructor ignores the TransKeyView and passes only the context.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

public class DisplayImageView extends ImageView {
	public DisplayImageView(TransKeyView view, Context context) {
		super(context);
	}
}
