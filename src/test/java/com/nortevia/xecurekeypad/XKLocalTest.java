/*
 * Drives the XKSLocalTest sample with chosen keypad types and view types, using KeypadDriver. The
 * tests check masking, edit keys, max length and cancelling. They also check that the keypad's
 * parcelled parameters do not carry the caller activity, and that a freshly built screen can open
 * the keypad again.
 */
package com.nortevia.xecurekeypad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nortevia.xecurekeypad.sample.XKSLocalTest;

import kr.go.pelraro.nip.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XKLocalTest {

	private Activity start(String type, int viewType) {
		// KeypadType picks the layout and KeypadViewType the display mode used by the sample.
		Intent i = new Intent().putExtra("KeypadType", type).putExtra("KeypadViewType", viewType);
		return Robolectric.buildActivity(XKSLocalTest.class, i).setup().get();
	}

	@Test
	public void numberFullViewTypesDeletesAndReturnsText() throws Exception {
		Activity a = start("number", 1);
		XKEditText f = a.findViewById(R.id.password_xkedittext);
		f.performClick();
		Activity k = KeypadDriver.open(a);
		KeypadDriver.press(k, "1", "2", "3");
		// While the keypad is open, the field shows one asterisk per key, not the digits.
		assertEquals("***", f.getText().toString());
		// Backspace removes the 3, so the data becomes 12 plus 4, which is 124.
		KeypadDriver.press(k, "백스페이스", "4", "엔터");
		assertEquals(Activity.RESULT_OK, KeypadDriver.close(a, k));
		a.findViewById(R.id.get_data_button).performClick();
		assertTrue(((TextView) a.findViewById(R.id.result_textview)).getText().toString().contains("124"));

		f.performClick();
		k = KeypadDriver.open(a);
		// "닫기" closes the keypad with RESULT_CANCELED, and the 9 typed before it must not be kept.
		KeypadDriver.press(k, "9", "닫기");
		assertEquals(Activity.RESULT_CANCELED, KeypadDriver.close(a, k));
		assertEquals("", f.getData());
	}

	@Test
	public void qwertySlideOverShiftSymbolsMaxLengthClear() throws Exception {
		Activity a = start("qwertysmart", 0);
		XKEditText f = a.findViewById(R.id.password_confirm_xkedittext);
		// Max length 4: of the seven presses, two switch modes and five type characters (a, A, !,
		// @, #), so only aA!@ is kept.
		f.setXKKeypadMaxLength(4);
		f.performClick();
		Activity k = KeypadDriver.open(a);
		KeypadDriver.press(k, "a", "대소문자 전환", "A", "특수문자 전환", "!", "@", "#");
		assertEquals("****", f.getText().toString());
		KeypadDriver.press(k, "엔터");
		assertEquals(Activity.RESULT_OK, KeypadDriver.close(a, k));
		assertEquals("aA!@", f.getData());

		f.performClick();
		k = KeypadDriver.open(a);
		// A long press on backspace clears the field entirely. The z typed after it is then
		// dropped when back cancels the keypad.
		KeypadDriver.find(k.getWindow().getDecorView(), "백스페이스").performLongClick();
		assertEquals("", f.getText().toString());
		KeypadDriver.press(k, "z");
		k.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, KeypadDriver.close(a, k));
		assertEquals("", f.getData());
	}

	@Test
	public void closedKeypadReleasesItsCallerAndARecreatedFieldOpensItAgain() throws Exception {
		Activity a = start("number", 1);
		((XKEditText) a.findViewById(R.id.password_xkedittext)).performClick();
		Activity k = KeypadDriver.open(a);
		KeypadDriver.press(k, "1", "엔터");
		assertEquals(Activity.RESULT_OK, KeypadDriver.close(a, k));
		android.os.Parcel p = android.os.Parcel.obtain();
		// Writes the params extra to a Parcel and reads it back from position 0. A null activity
		// afterwards shows the caller is not carried across the parcel.
		k.getIntent().<XKParcelableParams>getParcelableExtra(XKConstants.XKKeypadParcelableParams).writeToParcel(p, 0);
		p.setDataPosition(0);
		assertNull(XKParcelableParams.CREATOR.createFromParcel(p).getActivity());
		p.recycle();

		Activity b = start("number", 1); // the screen again, as after rotation
		XKEditText f = b.findViewById(R.id.password_xkedittext);
		f.performClick();
		k = KeypadDriver.open(b);
		KeypadDriver.press(k, "7", "엔터");
		assertEquals(Activity.RESULT_OK, KeypadDriver.close(b, k));
		// The second screen gets its own result, proving the keypad works again for a newly built
		// caller.
		assertEquals("7", f.getData());
	}
}
