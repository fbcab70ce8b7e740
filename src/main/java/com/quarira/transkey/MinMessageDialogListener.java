/*
 * A dialog button listener that only dismisses the dialog; the TransKeyView argument is not kept.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

public class MinMessageDialogListener implements DialogInterface.OnClickListener {
	public MinMessageDialogListener(TransKeyView view) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
