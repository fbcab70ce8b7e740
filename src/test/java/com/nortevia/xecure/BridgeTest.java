package com.nortevia.xecure;

import static com.nortevia.xecure.CertManageTest.text;
import static com.nortevia.xecure.CertSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.stub.CmpCaServer;
import com.nortevia.xecure.stub.UploadServer;
import com.nortevia.xecure.ui.crypto.*;
import com.nortevia.xecure.ui.xkeypad.*;

import kr.go.pelraro.nip.android.R;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's calls on XecureWeb, each on a bridge thread, with its screens driven on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	static final XecureSmart web = XecureSmart.getInstance();
	final ExecutorService bridge = Executors.newSingleThreadExecutor();
	final byte[] data = "서명할 문서 / document".getBytes();
	String dn;
	File in;

	@Before
	public void certs() throws Exception {
		Npki.store(app());
		dn = Npki.user(ext(), "홍길동()0001", PW, IDN, 365);
		Npki.write(in = new File(app(), "doc.txt"), data);
	}

	@After
	public void stop() {
		bridge.shutdownNow();
		SessionMgr.getInstance().deleteSession("xgate"); // the signing tests' session
	}

	<T> Future<T> page(Callable<T> call) {
		return bridge.submit(call);
	}

	/** The screen the bridge started, created. */
	static <T extends Activity> T screen(Class<T> cls) throws Exception {
		for (int i = 0; i < 1000; i++) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().startsWith("com.nortevia.xecurekeypad."))
				continue; // the keypads the screens opened
			if (next != null) {
				assertEquals(cls.getName(), next.getComponent().getClassName());
				T a = Robolectric.buildActivity(cls, next).setup().get();
				idle();
				return a;
			}
			Thread.sleep(10);
			idle();
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	static <T> T result(Future<T> f) throws Exception {
		for (int i = 0; i < 3000 && !f.isDone(); i++) {
			Thread.sleep(10);
			idle();
		}
		return f.get();
	}

	/**
	 * Hands a finished screen's result to its caller as a device does: parcelled at finish(), before
	 * the screen wipes the typed passwords (Robolectric hands the intent over by reference).
	 */
	static void back(Activity caller, Activity done, String pw, String oldPw) {
		Intent r = new Intent(shadowOf(done).getResultIntent()).putExtra("sign_cert_password_password_key", pw.getBytes());
		if (oldPw != null)
			r.putExtra("old_cert_password_password_key", oldPw.getBytes());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), r);
		idle();
	}

	/** Picks the first certificate on the list and enters its password. */
	static void pick(boolean password) throws Exception {
		SignCertSelectWindow s = screen(SignCertSelectWindow.class);
		shadowOf(s.getListView()).performItemClick(0);
		if (password) {
			SignCertPasswordWindowWithXecureKeypad p = next(s, SignCertPasswordWindowWithXecureKeypad.class);
			type(p, R.id.password_edittext, PW);
			back(s, p, PW, null);
		}
		assertTrue(s.isFinishing());
	}

	@Test
	public void signMessageConfirmPickWrongThenRightPassword() throws Exception {
		Future<String> f = page(() -> web.signMessage("xgate", "1000원 이체", ""));
		SignMessageConfirm c = screen(SignMessageConfirm.class);
		assertEquals("1000원 이체", text(c, R.id.SignMsgTextView));
		c.findViewById(R.id.top_right_button).performClick();
		SignCertSelectWindow s = screen(SignCertSelectWindow.class);
		shadowOf(s.getListView()).performItemClick(0);
		SignCertPasswordWindowWithXecureKeypad p = next(s, SignCertPasswordWindowWithXecureKeypad.class);
		type(p, R.id.password_edittext, "wrong123!");
		assertEquals("비밀번호가 올바르지 않습니다.", text(p, R.id.top_desc_text));
		type(p, R.id.password_edittext, PW);
		back(s, p, PW, null);

		CMSSignedData cms = new CMSSignedData(Base64.decode(result(f), 0));
		SignerInformation si = cms.getSignerInfos().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		assertEquals("1000원 이체", new String((byte[]) cms.getSignedContent().getContent(), "UTF-8"));
		assertTrue(cert.getSubject().toString().contains("홍길동()0001"));
	}

	int file(Callable<Integer> call, Class<? extends Activity> screen, int picks) throws Exception {
		Future<Integer> f = page(call);
		if (picks >= 0)
			pick(picks > 0);
		screen(screen);
		return result(f);
	}

	@Test
	public void envelopeToCertPemAndPasswordAndBack() throws Exception {
		String p = in.getPath(), out = p + ".out";
		assertEquals(0, file(() -> web.fileEnvelopWithCert(p, p + ".1", ""), XecureSmartFileEnvelopWithCert.class, 0));
		assertEquals(0, file(() -> web.fileDeenvelopWithCert(p + ".1", out, ""), XecureSmartFileDeenvelopWithCert.class, 1));
		assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));

		byte[] der = CertMgr.getInstance().getRawFile(101, dn, "signCert.der");
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(der, 0) + "-----END CERTIFICATE-----\n";
		assertEquals(0, file(() -> web.fileEnvelopWithPEM(p, p + ".2", pem, ""), XecureSmartFileEnvelopWithPEM.class, -1));
		assertEquals(0, file(() -> web.fileDeenvelopWithCert(p + ".2", out + "2", ""), XecureSmartFileDeenvelopWithCert.class, 1));
		assertArrayEquals(data, Files.readAllBytes(new File(out + "2").toPath()));

		assertEquals(0, file(() -> web.fileEnvelopWithPasswd(p, p + ".3", "s3cret"), XecureSmartFileEnvelopWithPasswd.class, -1));
		assertEquals(-1, file(() -> web.fileDeenvelopWithPasswd(p + ".3", out + "3", "wrong"), XecureSmartFileDeenvelopWithPasswd.class, -1));
		assertEquals(0, file(() -> web.fileDeenvelopWithPasswd(p + ".3", out + "3", "s3cret"), XecureSmartFileDeenvelopWithPasswd.class, -1));
		assertArrayEquals(data, Files.readAllBytes(new File(out + "3").toPath()));
	}

	@Test
	public void progressThenCancel() throws Exception {
		File big = new File(app(), "big.bin");
		Npki.write(big, new byte[16 << 20]);
		Future<Integer> f = page(() -> web.fileEnvelopWithPasswd(big.getPath(), big + ".env", "s3cret"));
		XecureSmartFileEnvelopWithPasswd a = screen(XecureSmartFileEnvelopWithPasswd.class);
		for (int i = 0; i < 200 && text(a, R.id.file_progress_name).isEmpty(); i++) {
			Thread.sleep(5);
			idle();
		}
		assertEquals("big.bin", text(a, R.id.file_progress_name));
		assertTrue(text(a, R.id.file_progress_percent).endsWith("%"));
		a.findViewById(R.id.file_progress_cancel_btn).performClick();
		assertEquals(-2, (int) result(f));
		assertFalse(new File(big + ".env").exists());
	}

	@Test
	public void signFileThenItsSessionIsListed() throws Exception {
		Future<String> f = page(() -> web.fileSign("xgate", in.getPath(), app().getPath(), ""));
		pick(true);
		screen(XecureSmartFileSign.class);
		String sig = result(f);
		assertEquals(in.getPath() + ".sig", sig);
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(new File(sig).toPath()));
		assertArrayEquals(data, (byte[]) cms.getSignedContent().getContent());

		XecureSmartSessionList l = Robolectric.buildActivity(XecureSmartSessionList.class).setup().get();
		shadowOf(l.getListView()).populateItems();
		assertEquals("xgate", text(l, R.id.dn_value));
		assertEquals(dn, text(l, R.id.user_value));
		shadowOf(l.getListView()).performItemClick(0);
		XecureSmartSessionDetail d = next(l, XecureSmartSessionDetail.class);
		assertEquals("xgate", text(d, R.id.xgate_addr));
		shadowOf(d.getListView()).populateItems();
		assertEquals(dn, ((TextView) d.getListView().getChildAt(3).findViewById(R.id.sub_msg)).getText().toString());
		shadowOf(d.getListView()).performItemClick(3); // 사용자 인증서
		assertEquals(dn, text(next(d, XecureSmartCertDetailInfo.class), R.id.main_msg));
	}

	@Test
	public void sessionDetailShowsTheUserCertificateOnTheUserRowOnly() {
		SessionMgr.getInstance().addSession("xgate", 101, dn);
		XecureSmartSessionDetail d = Robolectric.buildActivity(XecureSmartSessionDetail.class,
				new Intent().putExtra(XecureSmartSessionDetail.mXgateKey, "xgate")).setup().get();
		shadowOf(d.getListView()).populateItems();
		shadowOf(d.getListView()).performItemClick(2); // 서버 인증서: the core has none
		assertEquals("", text(next(d, XecureSmartCertDetailInfo.class), R.id.main_msg));
		shadowOf(d.getListView()).performItemClick(3); // 사용자 인증서
		assertEquals(dn, text(next(d, XecureSmartCertDetailInfo.class), R.id.main_msg));
	}

	@Test
	public void uploadFileToTheServer() throws Exception {
		UploadServer server = new UploadServer(0);
		Future<String> f = page(() -> web.fileUpload("xgate", "127.0.0.1", server.port(), "/upload", "name=doc.txt", in.getPath()));
		screen(XecureSmartFileUpload.class);
		assertEquals("OK", result(f));
		assertArrayEquals(data, server.received.get("/upload?name=doc.txt"));
		server.stop();
	}

	@Test
	public void enterVid() throws Exception {
		Future<String> f = page(() -> web.inputVID(0));
		XecureSmartInputVID a = screen(XecureSmartInputVID.class);
		((TextView) a.findViewById(R.id.vid_edittext)).setText(IDN);
		a.findViewById(R.id.top_right_button).performClick();
		assertEquals(IDN, result(f));
	}

	@Test
	public void lockedTokenIsReportedToThePage() throws Exception {
		com.nortevia.xecure.util.XCoreUtil.getInstance().lockSoftwareTokenPIN();
		Future<Integer> f = page(web::loginToken);
		screen(PKCS11Password.class);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(PKCS11Password.RESULT_TOKEN_LOCKED, (int) result(f));
	}

	@Test
	public void enterEnvelopePassword() throws Exception {
		Future<String> f = page(web::inputPassword);
		EnvelopInputPassword a = screen(EnvelopInputPassword.class);
		((TextView) a.findViewById(R.id.input_password_edittext)).setText("s3cret");
		a.findViewById(R.id.input_password_ok_btn).performClick();
		assertEquals("s3cret", result(f));
	}

	@Test
	public void verifyErrorContinueOrStop() throws Exception {
		String info = CertMgr.getInstance().getCertTree(101, 2, 0, 0, "", null);
		int[] buttons = { R.id.verify_error_window_continue_btn, R.id.verify_error_window_stop_btn };
		for (int i = 0; i < 2; i++) {
			Future<Integer> f = page(() -> web.verifyError(info, "인증서 검증 실패"));
			VerifyErrorWindow w = screen(VerifyErrorWindow.class);
			assertEquals(dn, text(w, R.id.verify_error_window_cert_name_txtv));
			w.findViewById(buttons[i]).performClick();
			assertEquals(-i, (int) result(f));
		}
	}

	@Test
	public void requestNewCertificateThenRenewIt() throws Exception {
		CmpCaServer ca = new CmpCaServer(0);
		String newDn = "CN=김신규()0003,OU=personal4IB,O=yessign,C=KR";
		ca.refs.put("12345678", new String[] { "ABCD-EFGH", newDn });
		Future<Integer> f = page(() -> web.requestCertificate(0, "127.0.0.1", ca.port(), 0, "12345678", "ABCD-EFGH", "yessign", "", 0));
		RequestCertificate r = screen(RequestCertificate.class);
		((TextView) r.findViewById(R.id.password_edittext)).setText("a1b2c3d4e5!");
		((TextView) r.findViewById(R.id.password_confirm_edittext)).setText("a1b2c3d4e5!");
		r.findViewById(R.id.top_right_button).performClick();
		screen(CMPProgressDialog.class);
		assertEquals(0, (int) result(f));
		CertMgr m = CertMgr.getInstance();
		assertEquals(0, m.verifyPassword(101, 14, newDn, "a1b2c3d4e5!"));
		assertTrue(m.getCertTree(101, 2, 20, 0, "김신규", null).contains("Stub CMP CA"));

		f = page(() -> web.requestCertificate(1, "127.0.0.1", ca.port(), 0, "", "", "", "", 0));
		SignCertSelectWindow s = screen(SignCertSelectWindow.class);
		shadowOf(s.getListView()).performItemClick(1); // 홍길동 after 김신규
		XecureSmartChangePasswordWithXecureKeypad c = next(s, XecureSmartChangePasswordWithXecureKeypad.class);
		type(c, R.id.password_edittext, PW);
		type(c, R.id.new_password_edittext, "z9y8x7w6v5#");
		type(c, R.id.new_password_confirm_edittext, "z9y8x7w6v5#");
		back(s, c, "z9y8x7w6v5#", PW);
		screen(CMPProgressDialog.class);
		assertEquals(0, (int) result(f));
		assertEquals(0, m.verifyPassword(101, 14, dn, "z9y8x7w6v5#"));
		assertTrue(m.getCertTree(101, 2, 20, 0, "홍길동", null).contains("Stub CMP CA"));
		ca.stop();
	}
}
