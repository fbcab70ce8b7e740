package com.nortevia.xecure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.nortevia.xecure.ui.StartScreen;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.*;
import com.nortevia.xecurekeypad.KeypadDriver;

import kr.go.pelraro.nip.android.MainActivity;
import kr.go.pelraro.nip.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	static final String HOME = new File("stubs/xecure/home.html").getAbsoluteFile().toURI().toString();

	@Before
	public void home() {
		System.setProperty("xecure.home", HOME);
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	@Test
	public void overlayClosesIntoStartScreenThenBrowserHome() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(m).getNextStartedActivity(); // splash
		m.closeGlView();
		shadowOf(Looper.getMainLooper()).idle();
		StartScreen s = next(m, StartScreen.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		TBrowser b = next(s, TBrowser.class);
		assertEquals(HOME, shadowOf((WebView) b.findViewById(R.id.browser)).getLastLoadedUrl());
		assertTrue(new File(b.getFilesDir(), "NPKI/KISA/signCert.der").exists()); // CA store set up
	}

	@Test
	public void toolbarNavigatesAndBackAsksToExit() {
		TBrowser b = Robolectric.buildActivity(TBrowser.class).setup().get();
		WebView w = b.findViewById(R.id.browser);
		shadowOf(w).pushEntryToHistory(HOME); // as the page's link would
		shadowOf(w).pushEntryToHistory("file:///page2.html");
		b.findViewById(R.id.xbrowser_toolbar_backward).performClick();
		assertEquals(HOME, w.getUrl());
		b.findViewById(R.id.xbrowser_toolbar_forward).performClick();
		assertEquals("file:///page2.html", w.getUrl());
		b.findViewById(R.id.xbrowser_toolbar_refresh).performClick();
		assertEquals(1, shadowOf(w).getReloadInvocations());
		b.findViewById(R.id.xbrowser_toolbar_home).performClick();
		assertEquals(HOME, shadowOf(w).getLastLoadedUrl());

		b.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(b.getString(R.string.xbrowser_exit_confirm), shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(b.isFinishing());
		b.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());
	}

	@Test
	public void slideMenuOpensCertManagerHubAndItsLists() {
		TBrowser b = Robolectric.buildActivity(TBrowser.class).setup().get();
		b.findViewById(R.id.xbrowser_toolbar_client_sm).performClick();
		KeypadDriver.find(b.getWindow().getDecorView(), "인증서관리자").performClick();
		XecureSmartCertMgr hub = next(b, XecureSmartCertMgr.class);
		int[] ids = { R.id.cert_mgr_user_btn, R.id.cert_mgr_public_btn, R.id.cert_mgr_root_btn };
		Class<?>[] lists = { XecureSmartCertMgrUser.class, XecureSmartCertMgrPublic.class, XecureSmartCertMgrRoot.class };
		int[] codes = { 72100, 72300, 72400 };
		for (int i = 0; i < 3; i++) {
			hub.findViewById(ids[i]).performClick();
			IntentForResult r = shadowOf(hub).getNextStartedActivityForResult();
			assertEquals(lists[i].getName(), r.intent.getComponent().getClassName());
			assertEquals(codes[i], r.requestCode);
		}
	}
}
