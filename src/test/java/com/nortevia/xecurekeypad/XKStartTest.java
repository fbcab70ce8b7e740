/*
 * Tests the keypad sample launcher: the start screen initialises the native core and opens
 * XKSTestMain, whose buttons start samples with the chosen keypad type. Confirming exit releases
 * the core.
 */
package com.nortevia.xecurekeypad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.nortevia.xecurekeypad.sample.XKSStartScreen;
import com.nortevia.xecurekeypad.sample.XKSTestMain;

import java.time.Duration;

import kr.go.pelraro.nip.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class XKStartTest {

	@Test
	public void startScreenOpensTestMainWhoseButtonsStartSamplesAndExitReleases() {
		Activity s = Robolectric.buildActivity(XKSStartScreen.class).setup().get();
		// Idling one second lets the start screen's delayed work run before checking the core and
		// the next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(XKCoreWrapperToJni.isInitialized());
		assertEquals(XKSTestMain.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		Activity m = Robolectric.buildActivity(XKSTestMain.class).setup().get();
		// The number type is chosen first, so the local sample started later must carry KeypadType
		// "number".
		m.findViewById(R.id.keypadType_number).performClick();
		m.findViewById(R.id.e2e_webview_button).performClick();
		// Only the class name after the last dot is compared.
		assertEquals("XKSE2EWebViewTest", shadowOf(m).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
		m.findViewById(R.id.local_button).performClick();
		assertEquals("number", shadowOf(m).getNextStartedActivity().getStringExtra("KeypadType"));

		// Back shows a confirm dialog. Only its positive button releases the core, which
		// isInitialized then reports as false.
		m.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(XKCoreWrapperToJni.isInitialized());
	}
}
