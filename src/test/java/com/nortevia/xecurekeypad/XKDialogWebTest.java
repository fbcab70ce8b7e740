/*
 * Tests two sample screens that host XKEditText fields, one in a dialog and one opened from a
 * WebView link. KeypadDriver opens the keypad activity the screen requests, presses keys and hands
 * the result back.
 */
package com.nortevia.xecurekeypad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortevia.xecurekeypad.sample.XKSLocalDialogTest;
import com.nortevia.xecurekeypad.sample.XKSLocalWebView;

import kr.go.pelraro.nip.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class XKDialogWebTest {

	@Test
	public void dialogFieldOpensKeypadAndShowsData() throws Exception {
		Intent i = new Intent().putExtra("KeypadType", "qwertysmart").putExtra("KeypadViewType", 0);
		Activity a = Robolectric.buildActivity(XKSLocalDialogTest.class, i).setup().get();
		a.findViewById(R.id.dialog_input_password_button).performClick();
		// The field lives in the dialog, but the keypad is started for result by the activity a,
		// so a is the caller passed to KeypadDriver.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		XKEditText f = d.findViewById(R.id.password_xkedittext);
		f.performClick();
		Activity k = KeypadDriver.open(a);
		// "엔터" is the Enter key. After the positive button, the typed q7 must appear in the
		// activity's result view.
		KeypadDriver.press(k, "q", "7", "엔터");
		assertEquals(Activity.RESULT_OK, KeypadDriver.close(a, k));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) a.findViewById(R.id.result_textview)).getText().toString().contains("q7"));
	}

	@Test
	public void localWebViewFieldOpensKeypadAndResultGoesToPage() throws Exception {
		Activity a = Robolectric.buildActivity(XKSLocalWebView.class).setup().get();
		WebView w = a.findViewById(R.id.local_webview_page);
		// Calls the WebView client's link hook directly with the custom-scheme URL, as a tap in
		// the page would, which makes the activity start its keypad screen for result.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "userscheme://requestKeypad.onKeypadResult");
		Intent ti = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity t = Robolectric.buildActivity(com.nortevia.xecurekeypad.sample.XKSLocalWebViewTest.class, ti).setup().get();
		// Both fields get the same input before confirm is pressed.
		for (int id : new int[] { R.id.password_fullview_xkedittext, R.id.password_confirm_normalview_xkedittext }) {
			t.findViewById(id).performClick();
			Activity k = KeypadDriver.open(t);
			KeypadDriver.press(k, "x", "9", "엔터");
			KeypadDriver.close(t, k);
		}
		t.findViewById(R.id.confirm_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		// Passes the keypad screen's result back to the WebView screen, which must report it to
		// the page as onKeypadResult("0").
		shadowOf(a).receiveResult(ti, Activity.RESULT_OK, shadowOf(t).getResultIntent());
		assertEquals("javascript:onKeypadResult(\"0\");", shadowOf(w).getLastLoadedUrl());
	}
}
