/*
 * Tests the exchange of certificates between this app's screens and an external app with package
 * PKG. install() registers that app in Robolectric's package manager, and the test then plays its
 * side by building replies. setUp starts YessignServer with the package name and signing bytes and
 * passes its URL and public key to the app through system properties. It also creates two
 * certificates: one under ext(), which the export tests expect to be sent out, and one in a temp
 * directory whose bytes the import tests hand in. Results travel back through a chain of
 * activities with reply, and resultKey reads the final xecure_smart_result_key from the first
 * screen.
 */
package com.nortevia.xecure;

import static com.nortevia.xecure.CopyTest.until;
import static com.nortevia.xecure.CertSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.yessign.*;

import kr.go.pelraro.nip.android.R;
import kr.go.pelraro.nip.stub.YessignServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The yessign app is a stand-in installed in the package manager; the test answers as that app. */
@RunWith(RobolectricTestRunner.class)
public class YessignTest {
	/**
	 * GW is the URI prefix; adding "certget" or "certpush" to it gives the two VIEW intents that
	 * install() resolves to PKG.
	 */
	static final String PKG = "com.yessign.cert.android", GW = "yessign-cert-gw://localhost/";
	/**
	 * The same bytes are given to the server and installed as the package's signature, so the
	 * server side and the package manager describe the app alike.
	 */
	static final byte[] APP_CERT = "yessign app stand-in signing certificate".getBytes();
	YessignServer server;
	byte[] cert, key; // a certificate the yessign app holds

	@Before
	public void setUp() throws Exception {
		server = new YessignServer(0, PKG, APP_CERT);
		// These properties must be set before any screen starts, since they tell the app which
		// server and public key to use.
		System.setProperty("xecure.yessign.server", server.url());
		System.setProperty("xecure.yessign.key", server.publicKey());
		Npki.store(app());
		// This certificate is stored under ext(); the export tests check for its subject name in
		// what leaves the app.
		Npki.user(ext(), "홍길동()0001", PW, IDN, 365);
		File pc = Files.createTempDirectory("yessign").toFile();
		// This certificate exists only in the temp directory. Its cert and key bytes are what the
		// external app hands in, and its subject name is what the import tests look for in the
		// cert tree.
		pc = new File(pc, "NPKI/yessign/USER/" + Npki.user(pc, "임꺽정()0002", PW, IDN, 365));
		cert = Files.readAllBytes(new File(pc, "signCert.der").toPath());
		key = Files.readAllBytes(new File(pc, "signPri.key").toPath());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void install() {
		// Without this package and its signature, the screens find no installed app;
		// notInstalledOpensStore relies on leaving install() out.
		PackageInfo p = new PackageInfo();
		p.packageName = PKG;
		p.signatures = new Signature[] { new Signature(APP_CERT) };
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = PKG;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(p);
		for (String s : new String[] { "certget", "certpush" }) {
			ResolveInfo r = new ResolveInfo();
			r.activityInfo = new ActivityInfo();
			r.activityInfo.packageName = PKG;
			r.activityInfo.name = PKG + "." + s;
			// Each intent resolves to an activity in PKG named after its path, so both the certget
			// and the certpush URIs have a handler.
			pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(GW + s)), r);
		}
	}

	/** The intent the screen sent to the yessign app (explicit, to its package). */
	static Intent sent(Activity a) throws Exception {
		// Waits until an activity has been started, then takes it off the queue, so a later call
		// sees the next one.
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Hands the callee's result back to its caller. */
	static void reply(Activity caller, Activity callee) {
		// The callee's own starting intent is used as the request, together with its result code
		// and result intent, as the system would pair them.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	static int resultKey(Activity a) throws Exception {
		until(a::isFinishing);
		// Reads the key only once the activity is finishing, and gives -1 when the result has no
		// such extra.
		return shadowOf(a).getResultIntent().getIntExtra("xecure_smart_result_key", -1);
	}

	static SignCertPasswordWindow password(SelectExportCertificateList l) {
		// Picks the first list entry, then enters the password in the window that opens and
		// confirms. The window is returned so its result can be passed back with reply.
		shadowOf(l.getListView()).performItemClick(0);
		SignCertPasswordWindow w = next(l, SignCertPasswordWindow.class);
		((TextView) w.findViewById(R.id.password_edittext)).setText(PW);
		w.findViewById(R.id.top_right_button).performClick();
		return w;
	}

	/** Started by the yessign app for a result. */
	static <T extends Activity> T called(Class<T> cls, Intent i) {
		T a = Robolectric.buildActivity(cls, i).setup().get();
		// Calling package and activity are set to PKG so the screen treats the external app as its
		// caller before it acts.
		shadowOf(a).setCallingPackage(PKG);
		shadowOf(a).setCallingActivity(new ComponentName(PKG, PKG + ".Main"));
		a.findViewById(R.id.top_right_button).performClick();
		return a;
	}

	@Test
	public void exportToYessignApp() throws Exception {
		install();
		// ChoiceAction 0 starts the list in export mode; importFromYessignApp uses 1 to fetch
		// instead.
		SelectExportCertificateList l = Robolectric.buildActivity(SelectExportCertificateList.class, new Intent().putExtra("ChoiceAction", 0)).setup().get();
		SignCertPasswordWindow w = password(l);
		ConnectToYessignApp c = next(w, ConnectToYessignApp.class);
		// The screen must push the ext() certificate explicitly to PKG at the certpush URI.
		Intent push = sent(c);
		assertEquals(GW + "certpush", push.getDataString());
		assertEquals(PKG, push.getPackage());
		assertTrue(YessignApplicationUtil.getCertSubjectDn(push.getByteArrayExtra("cert")).contains("홍길동"));
		// Answers as the external app with result "00". The outcome then travels back through the
		// password window to the list, which must end with key 12.
		shadowOf(c).receiveResult(push, Activity.RESULT_OK, new Intent().putExtra("result", "00"));
		reply(w, c);
		reply(l, w);
		assertEquals(12, resultKey(l));
	}

	@Test
	public void importFromYessignApp() throws Exception {
		install();
		ConnectToYessignApp c = Robolectric.buildActivity(ConnectToYessignApp.class, new Intent().putExtra("ChoiceAction", 1)).setup().get();
		Intent get = sent(c);
		assertEquals(GW + "certget", get.getDataString());
		// The reply carries the temp-directory certificate. The screen must end with key 2 and the
		// imported subject must appear in the cert tree.
		shadowOf(c).receiveResult(get, Activity.RESULT_OK, new Intent().putExtra("result", "00").putExtra("cert", cert).putExtra("key", key));
		assertEquals(2, resultKey(c));
		assertTrue(CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null).contains("임꺽정"));
	}

	@Test
	public void importFailureReplyWithoutCertificateEndsTheScreen() throws Exception {
		install();
		ConnectToYessignApp c = Robolectric.buildActivity(ConnectToYessignApp.class, new Intent().putExtra("ChoiceAction", 1)).setup().get();
		// A reply with result "11" and no certificate must end the screen with key 3.
		shadowOf(c).receiveResult(sent(c), Activity.RESULT_OK, new Intent().putExtra("result", "11"));
		assertEquals(3, resultKey(c));
	}

	@Test
	public void yessignAppTakesCertificateFromThisApp() throws Exception {
		install();
		// Opened at the certget URI as if by PKG, the screen starts the export list itself. After
		// the password step the result goes back window to list to screen.
		ExportCertificateToYessign e = called(ExportCertificateToYessign.class, new Intent(Intent.ACTION_VIEW, Uri.parse(GW + "certget")));
		until(() -> shadowOf(e).peekNextStartedActivity() != null);
		SelectExportCertificateList l = next(e, SelectExportCertificateList.class);
		SignCertPasswordWindow w = password(l);
		reply(l, w);
		reply(e, l);
		until(e::isFinishing);
		Intent r = shadowOf(e).getResultIntent();
		// The answer to the external app must be "00" and carry the ext() certificate.
		assertEquals("00", r.getStringExtra("result"));
		assertTrue(YessignApplicationUtil.getCertSubjectDn(r.getByteArrayExtra("cert")).contains("홍길동"));
	}

	@Test
	public void yessignAppPutsCertificateIntoThisApp() throws Exception {
		install();
		// The push intent carries the temp-directory certificate. The screen imports it without
		// further input and answers "00".
		ImportCertificateToYessign i = called(ImportCertificateToYessign.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(GW + "certpush")).putExtra("result", "00").putExtra("cert", cert).putExtra("key", key));
		until(i::isFinishing);
		assertEquals("00", shadowOf(i).getResultIntent().getStringExtra("result"));
		assertTrue(CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null).contains("임꺽정"));
	}

	@Test
	public void tamperedListIsRefused() throws Exception {
		install();
		// After tamper the app must reject the list: the screen closes with the invalid-signature
		// toast and starts nothing, so no intent reaches PKG.
		server.tamper();
		ConnectToYessignApp c = Robolectric.buildActivity(ConnectToYessignApp.class, new Intent().putExtra("ChoiceAction", 1)).setup().get();
		until(c::isFinishing);
		assertEquals(c.getString(R.string.message_invalid_trusted_app_list_signature), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void notInstalledOpensStore() throws Exception {
		ConnectToYessignApp c = Robolectric.buildActivity(ConnectToYessignApp.class, new Intent().putExtra("ChoiceAction", 1)).setup().get();
		assertEquals("market://details?id=" + PKG, sent(c).getDataString());
	}
}
