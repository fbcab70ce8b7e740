/*
 * A callback pair that receives an Intent for the done outcome and the cancel outcome.
 */
package com.quarira.transkey;

import android.content.Intent;

public interface ITransKeyActionListener {
	public void done(Intent data);
	public void cancel(Intent data);
}
