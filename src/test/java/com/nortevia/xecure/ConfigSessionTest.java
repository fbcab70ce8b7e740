/*
 * Covers the settings, info and session screens. The settings test flips both toggles, picks
 * app-data-only media and changes the external path through a dialog. It then opens a second
 * settings screen to prove all of these were persisted, and checks the raw preference and
 * XCoreUtil's path as well. Because the settings survive between tests, that test switches media
 * back at the end.
 */
package com.nortevia.xecure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nortevia.xecure.ui.crypto.*;
import com.nortevia.xecure.util.XCoreUtil;

import kr.go.pelraro.nip.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigSessionTest {
	@Test
	public void configTogglesMediaAndPathAreKept() {
		XecureSmartConfig c = Robolectric.buildActivity(XecureSmartConfig.class).setup().get();
		c.findViewById(R.id.verify_cert_destroy_config_btn).performClick();
		c.findViewById(R.id.connect_using_proxy_config_btn).performClick();
		c.findViewById(R.id.select_appdata).performClick();
		c.findViewById(R.id.change_sdcard_path_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The path dialog starts with "/sdcard" before any change.
		assertEquals("/sdcard", ((TextView) d.findViewById(R.id.edittext)).getText().toString());
		((TextView) d.findViewById(R.id.edittext)).setText("/storage/x");
		d.findViewById(R.id.ok_btn).performClick();

		XecureSmartConfig again = Robolectric.buildActivity(XecureSmartConfig.class).setup().get();
		assertTrue(((ToggleButton) again.findViewById(R.id.verify_cert_destroy_config_btn)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.connect_using_proxy_config_btn)).isChecked());
		assertEquals(R.id.select_appdata, ((RadioGroup) again.findViewById(R.id.media_use_selector)).getCheckedRadioButtonId());
		// The media choice is stored as the "appdata_only" preference, read here with false as the
		// default.
		assertTrue(XCoreUtil.prefs().getBoolean("appdata_only", false));
		assertEquals("/storage/x", XCoreUtil.getInstance().getExternalPath());
		again.findViewById(R.id.select_appdata_sdcard).performClick(); // back to both media for the other tests
	}

	@Test
	public void infoClosesOnTouch() {
		Activity info = Robolectric.buildActivity(XecureSmartInfo.class).setup().get();
		// A down and an up event are both sent, since a single down is not asserted to close the
		// screen.
		info.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		info.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(info.isFinishing());
	}

	@Test
	public void sessionListIsEmptyAndDetailOfNoSessionShowsNothing() {
		XecureSmartSessionList l = Robolectric.buildActivity(XecureSmartSessionList.class).setup().get();
		assertEquals(0, l.getListView().getCount());
		// No session exists for this address, yet the detail screen still shows the address it was
		// given.
		Intent i = new Intent().putExtra("xgate_key", "127.0.0.1:443");
		XecureSmartSessionDetail d = Robolectric.buildActivity(XecureSmartSessionDetail.class, i).setup().get();
		assertEquals("127.0.0.1:443", ((TextView) d.findViewById(R.id.xgate_addr)).getText().toString());
		d.findViewById(R.id.top_right_button).performClick();
		// Confirming on a missing session must not report RESULT_OK.
		assertNotEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
	}
}
