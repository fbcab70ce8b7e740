/*
 * A dialog button listener that only dismisses the dialog; the TransKeyView argument is ignored.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {
	public DismissListener(TransKeyView view) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
