package com.nortevia.xecurekeypad;

import android.content.Context;

/**
 * Callbacks from the keypad to the app.
 */
public interface XKKeypadCustomInterface {
	// Called when the E2E session countdown reaches 0
	void onFinishSessionTime(Context context);
}
