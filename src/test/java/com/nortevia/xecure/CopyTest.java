/*
 * Tests the two certificate copy flows against local stub servers. certs() builds a PC-side
 * certificate folder that the stubs serve, while app media holds only the CA store. A successful
 * copy therefore shows up as exactly one row in a new user list. Each screen's outcome is read the
 * way the browser shows it: message() waits for the screen to finish and passes its result to a
 * TBrowser. That browser then shows an alert whose text is compared with the expected string
 * resource. Server addresses are handed over as system properties before the screens are built.
 */
package com.nortevia.xecure;

import static com.nortevia.xecure.CertSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.*;
import com.nortevia.xecure.ui.xkeypad.XecureSmartCertMgrInputVIDWithXecureKeypad;
import com.selvetra.icrp.KSICRProtocol;
import com.selvetra.ks.KSCertificate;

import kr.go.pelraro.nip.android.R;
import kr.go.pelraro.nip.stub.HsaServer;
import kr.go.pelraro.nip.stub.IcrpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CopyTest {
	File pc; // the PC's certificate folder

	@Before
	public void certs() throws Exception {
		Npki.store(app());
		pc = Files.createTempDirectory("pc").toFile();
		// Replaces the temp root with the certificate's own folder, where signCert.der and
		// signPri.key are read later.
		pc = new File(pc, "NPKI/yessign/USER/" + Npki.user(pc, "홍길동()0001", PW, IDN, 365));
	}

	/**
	 * Polls up to 250 times, 20 ms apart and idling the main looper each time, about five seconds
	 * in all, then fails if the condition still does not hold.
	 */
	static void until(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 250 && !c.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(c.getAsBoolean());
	}

	/**
	 * Waits until the label shows the number prefix; the prefix "인증번호 : " is seven characters, so
	 * substring(7) returns the number alone.
	 */
	static String cnum(Activity a, int id) throws Exception {
		TextView t = a.findViewById(id);
		until(() -> t.getText().toString().startsWith("인증번호 : "));
		Thread.sleep(100);
		return t.getText().toString().substring(7);
	}

	/** The message the browser shows for the screen's result. */
	static String message(Activity a) throws Exception {
		until(a::isFinishing);
		TBrowser b = Robolectric.buildActivity(TBrowser.class).setup().get();
		Intent i = new Intent(b, a.getClass());
		b.startActivityForResult(i, 1);
		// Delivers the finished screen's result code and intent to the browser, which shows the
		// matching alert.
		shadowOf(b).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void inUserList() {
		XecureSmartCertMgrUser l = Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get();
		assertEquals(1, l.getListView().getCount());
	}

	@Test
	public void copyWithVidAndNumberShown() throws Exception {
		HsaServer hsa = new HsaServer();
		System.setProperty("xecure.relay.host", "127.0.0.1");
		System.setProperty("xecure.relay.port", "" + hsa.port());
		// The relay stub will answer the VID IDN with this certificate and key.
		hsa.offer(IDN, Files.readAllBytes(new File(pc, "signCert.der").toPath()), Files.readAllBytes(new File(pc, "signPri.key").toPath()));
		XecureSmartCertMgrInputVIDWithXecureKeypad v = Robolectric.buildActivity(XecureSmartCertMgrInputVIDWithXecureKeypad.class).setup().get();
		type(v, R.id.vid_edittext, IDN);
		XecureSmartCertMgrCopy c = next(v, XecureSmartCertMgrCopy.class);
		// The copy screen shows a six-digit number.
		assertTrue(cnum(c, R.id.cnum).matches("\\d{6}"));
		c.findViewById(R.id.top_right_button).performClick();
		assertEquals(c.getString(R.string.xecure_smart_cert_mgr_copy_ok), message(c));
		inUserList();

		// A screen built straight from an intent with a different VID reports the wrong-VID
		// message.
		Intent wrong = new Intent().putExtra("vid_key", "8001011234568");
		assertEquals(c.getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid),
				message(Robolectric.buildActivity(XecureSmartCertMgrCopy.class, wrong).setup().get()));
		// With the relay stopped, the same request reports a network error instead.
		hsa.stop();
		assertEquals(c.getString(R.string.xecure_smart_cert_mgr_copy_network_error),
				message(Robolectric.buildActivity(XecureSmartCertMgrCopy.class, wrong).setup().get()));
	}

	@Test
	public void simpleCopyWithNumberTypedOnPc() throws Exception {
		IcrpServer icrp = new IcrpServer();
		System.setProperty("xecure.icrp.host", "127.0.0.1");
		System.setProperty("xecure.icrp.port", "" + icrp.port());
		XecureSmartCertMgrCopySimple c = Robolectric.buildActivity(XecureSmartCertMgrCopySimple.class).setup().get();
		String number = cnum(c, R.id.simple_cnum);
		// Hashes the shown number and passes the second half of the SHA-256 as the first argument
		// and the first half as the second.
		byte[] h = MessageDigest.getInstance("SHA-256").digest(number.getBytes());
		KSICRProtocol p = new KSICRProtocol("127.0.0.1", icrp.port());
		// The protocol stub answers each PC-side step with a code: SC210 for the number, SC211 for
		// the certificate.
		assertEquals("SC210", p.export1(Arrays.copyOfRange(h, 16, 32), Arrays.copyOf(h, 16), number).get("CODE"));
		assertEquals("SC211", p.export2(new KSCertificate(Files.readAllBytes(new File(pc, "signCert.der").toPath()), pc.getPath()), "hong").get("CODE"));
		c.findViewById(R.id.top_right_button).performClick();
		assertEquals(c.getString(R.string.xecure_smart_cert_mgr_copy_ok), message(c));
		inUserList();

		// Once the stub is stopped, a new screen cannot get a number and reports that failure.
		icrp.stop();
		assertEquals(c.getString(R.string.xecure_smart_cert_mgr_copy_create_cnum_fail),
				message(Robolectric.buildActivity(XecureSmartCertMgrCopySimple.class).setup().get()));
	}

	@Test
	public void simpleCopyOpensBeforeTheRelayAnswers() throws Exception {
		ServerSocket silent = new ServerSocket(0); // takes the connection, never answers
		CountDownLatch opened = new CountDownLatch(1);
		// Closes the silent socket once the latch is released, or after five seconds at most, so
		// the screen's connection then fails.
		new Thread(() -> {
			try {
				opened.await(5, TimeUnit.SECONDS);
				silent.close();
			} catch (Exception e) {
			}
		}).start();
		System.setProperty("xecure.icrp.host", "127.0.0.1");
		System.setProperty("xecure.icrp.port", "" + silent.getLocalPort());
		XecureSmartCertMgrCopySimple c = Robolectric.buildActivity(XecureSmartCertMgrCopySimple.class).setup().get();
		// The screen must already be built and open while the relay has not answered.
		assertFalse(c.isFinishing());
		opened.countDown();
		assertEquals(c.getString(R.string.xecure_smart_cert_mgr_copy_create_cnum_fail), message(c));
	}
}
