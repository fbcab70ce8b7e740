/*
 * Checks the three certificate list screens against certificates made by Npki. certs() puts the CA
 * store and a 20-day user certificate in app files, and a 365-day one on external storage. Each
 * test builds a list activity, idles the main looper and reads rows back through the list adapter.
 * The user list opens on the external-storage certificate, and the media spinner's second entry
 * switches it to the app-files one.
 */
package com.nortevia.xecure;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Spinner;

import com.nortevia.xecure.ui.crypto.*;
import com.nortevia.xecure.util.XDetailData;

import kr.go.pelraro.nip.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertListTest {
	@Before
	public void certs() throws Exception {
		Npki.store(CertSteps.app());
		Npki.user(CertSteps.ext(), "홍길동()0001", CertSteps.PW, CertSteps.IDN, 365);
		Npki.user(CertSteps.app(), "김철수()0002", CertSteps.PW, CertSteps.IDN, 20);
	}

	/**
	 * List items are XDetailData rows; the asserts below read field 0 as the expiry state, 2 as
	 * subject DN, 3 as issuer DN and 4 as the expiry date.
	 */
	static XDetailData row(ListView l, int i) {
		return (XDetailData) l.getItemAtPosition(i);
	}

	@Test
	public void userListShowsNameIssuerExpiryStateAndSwitchesMedia() {
		XecureSmartCertMgrUser a = Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get();
		CertSteps.idle();
		ListView l = a.getListView();
		assertEquals(1, l.getCount());
		// Child 1 of the row view carries name, issuer CN and expiry on three lines; only the
		// start of the year ("20") of the date is pinned.
		String shown = ((TextView) ((ViewGroup) l.getAdapter().getView(0, null, l)).getChildAt(1)).getText().toString();
		assertTrue(shown, shown.startsWith("홍길동()0001\nyessignCA Test\n20"));
		assertTrue(row(l, 0).getValue(2).startsWith("CN=홍길동()0001"));
		assertTrue(row(l, 0).getValue(3).startsWith(Npki.CA_DN));
		assertTrue(row(l, 0).getValue(4).matches("\\d{4}-\\d\\d-\\d\\d .*"));
		// State "0" for the 365-day certificate, against "1" below for the 20-day one on the other
		// media.
		assertEquals("0", row(l, 0).getValue(0));

		((Spinner) a.findViewById(R.id.select_media)).setSelection(1);
		CertSteps.idle();
		assertEquals(1, l.getCount());
		assertTrue(row(l, 0).getValue(2).startsWith("CN=김철수()0002"));
		assertEquals("1", row(l, 0).getValue(0)); // expires within 31 days
	}

	@Test
	public void publicAndRootListsShowTheCaStore() {
		ListView pub = Robolectric.buildActivity(XecureSmartCertMgrPublic.class).setup().get().getListView();
		assertEquals(1, pub.getCount());
		// The public list shows the CA certificate, so its subject is the CA DN and its issuer is
		// the root that Npki.store signed it with.
		assertEquals(Npki.CA_DN, row(pub, 0).getValue(2));
		assertEquals(Npki.ROOT_DN, row(pub, 0).getValue(3));
		ListView root = Robolectric.buildActivity(XecureSmartCertMgrRoot.class).setup().get().getListView();
		assertEquals(1, root.getCount());
		assertEquals(Npki.ROOT_DN, row(root, 0).getValue(2));
	}
}
