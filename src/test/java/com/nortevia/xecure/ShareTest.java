/*
 * Tests certificate export and import between the sample export and import screens through a local
 * XcsServer. Each test points the static StaticClass.REAL_SERVER_URL at that server and puts the
 * shipped value back at the end. Each test creates a user certificate with Npki in a temp
 * directory, reads its signCert.der and signPri.key bytes, and hands them to the export screen as
 * Intent extras. The helper code reads the three-part code a screen shows, and answer accepts the
 * alert that reports the outcome. server.relay then moves what was exported under one code to the
 * code an import screen shows.
 */
package com.nortevia.xecure;

import static com.nortevia.xecure.CopyTest.*;
import static com.nortevia.xecure.CertSteps.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecurecertshare.sample.*;

import kr.go.pelraro.nip.android.R;
import kr.go.pelraro.nip.android.StaticClass;
import kr.go.pelraro.nip.stub.XcsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Joins the text of the given TextViews, in order, into one code. For parts "ab12", "cd34" and
	 * "ef56" it returns "ab12cd34ef56". It first waits, via until, for the view with the third id
	 * to hold four characters, so callers must pass at least three ids and list last the part that
	 * is filled last.
	 */
	static String code(Activity a, int... ids) throws Exception {
		until(() -> ((TextView) a.findViewById(ids[2])).length() == 4);
		String code = "";
		for (int id : ids)
			code += ((TextView) a.findViewById(id)).getText();
		return code;
	}

	/**
	 * The wait needs the latest dialog to be a showing AlertDialog that is not a ProgressDialog,
	 * so a progress dialog shown while the work runs is passed over. A null latest dialog fails
	 * the instanceof check, so waiting goes on. The message is captured, the positive button is
	 * pressed, and idle runs whatever the click posts before the message is returned.
	 */
	static String answer(Activity a) throws Exception {
		until(() -> (Object) ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog d && !(d instanceof ProgressDialog) && d.isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String m = Shadows.shadowOf(d).getMessage().toString();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return m;
	}

	@Test
	public void exportRefusesAWrongPasswordThenExportsByCodeAndImportsByThatCode() throws Exception {
		XcsServer server = new XcsServer(0);
		// REAL_SERVER_URL is static and shared by every test in the process, so the shipped value
		// is saved here and restored after the test.
		String shipped = StaticClass.REAL_SERVER_URL;
		StaticClass.REAL_SERVER_URL = server.url();
		Npki.store(app());
		File pc = Files.createTempDirectory("pc").toFile();
		// The returned name is the certificate's directory under NPKI/yessign/USER. It is used
		// both to find the key files and as the start of the expected success message.
		String dn = Npki.user(pc, "홍길동()0001", PW, IDN, 365);
		File dir = new File(pc, "NPKI/yessign/USER/" + dn);
		byte[] cert = Files.readAllBytes(new File(dir, "signCert.der").toPath()), key = Files.readAllBytes(new File(dir, "signPri.key").toPath());
		// The signing certificate and key are also passed as the KM pair. The password extra is
		// the value the certificate was created with, as bytes.
		Intent i = new Intent().putExtra("Cert", cert).putExtra("Key", key).putExtra("KMCert", cert).putExtra("KMKey", key)
				.putExtra("sign_cert_password_password_key", PW.getBytes());
		// Copies every extra of i and replaces only the password, so this run differs from the
		// good one in that one value.
		Intent wrong = new Intent(i).putExtra("sign_cert_password_password_key", "wrong123!".getBytes());
		XCSTestExportCertificate w = Robolectric.buildActivity(XCSTestExportCertificate.class, wrong).setup().get();
		// The code is read before the click, so it is the code the refused export would have used.
		String refused = code(w, R.id.GetAuthenticationcode_Export1, R.id.GetAuthenticationcode_Export2, R.id.GetAuthenticationcode_Export3);
		w.findViewById(R.id.ExportCertificatebutton).performClick();
		// A wrong password must produce the export-failure message with result -102.
		assertEquals("인증서 내보내기에 실패하였습니다.\nResult : -102", answer(w));
		// The server must answer 404 for the refused code, which shows that nothing was uploaded
		// under it.
		assertEquals(404, ((HttpURLConnection) new URL(server.url() + "/m_nip/xcs/cert?code=" + refused).openConnection()).getResponseCode());

		XCSTestExportCertificate e = Robolectric.buildActivity(XCSTestExportCertificate.class, i).setup().get();
		String exported = code(e, R.id.GetAuthenticationcode_Export1, R.id.GetAuthenticationcode_Export2, R.id.GetAuthenticationcode_Export3);
		e.findViewById(R.id.ExportCertificatebutton).performClick();
		// On success the message starts with the certificate's directory name, and the screen must
		// finish with RESULT_OK.
		assertTrue(answer(e).startsWith(dn + "\n내보내기에 성공하였습니다."));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(e).getResultCode());

		XCSTestImportCertificate im = Robolectric.buildActivity(XCSTestImportCertificate.class).setup().get();
		// The import screen shows its own code, separate from the export code, and the relay maps
		// one to the other.
		String shown = code(im, R.id.GetAuthenticationcode_Import1, R.id.GetAuthenticationcode_Import2, R.id.GetAuthenticationcode_Import3);
		server.relay(exported, shown); // the PC takes it by the first code, puts it up for the second
		im.findViewById(R.id.ImportCertificatebutton).performClick();
		assertEquals("인증서 가져오기에 성공하였습니다.", answer(im));
		inUserList();
		server.stop();
		StaticClass.REAL_SERVER_URL = shipped;
	}

	@Test
	public void importWithoutKmPairStoresAUsableCertificate() throws Exception {
		XcsServer server = new XcsServer(0);
		String shipped = StaticClass.REAL_SERVER_URL;
		StaticClass.REAL_SERVER_URL = server.url();
		Npki.store(app());
		File pc = Files.createTempDirectory("pc").toFile();
		String dn = Npki.user(pc, "홍길동()0001", PW, IDN, 365);
		File dir = new File(pc, "NPKI/yessign/USER/" + dn);
		// Unlike the first test, no KMCert or KMKey extras are given, so only the signing pair is
		// exported.
		Intent i = new Intent().putExtra("Cert", Files.readAllBytes(new File(dir, "signCert.der").toPath()))
				.putExtra("Key", Files.readAllBytes(new File(dir, "signPri.key").toPath())).putExtra("sign_cert_password_password_key", PW.getBytes());
		XCSTestExportCertificate e = Robolectric.buildActivity(XCSTestExportCertificate.class, i).setup().get();
		String exported = code(e, R.id.GetAuthenticationcode_Export1, R.id.GetAuthenticationcode_Export2, R.id.GetAuthenticationcode_Export3);
		e.findViewById(R.id.ExportCertificatebutton).performClick();
		answer(e);
		XCSTestImportCertificate im = Robolectric.buildActivity(XCSTestImportCertificate.class).setup().get();
		server.relay(exported, code(im, R.id.GetAuthenticationcode_Import1, R.id.GetAuthenticationcode_Import2, R.id.GetAuthenticationcode_Import3));
		im.findViewById(R.id.ImportCertificatebutton).performClick();
		assertEquals("인증서 가져오기에 성공하였습니다.", answer(im));
		// The test expects changePassword, given 101, the imported name and the original password,
		// to return 0. That shows the stored key still opens with that password.
		assertEquals(0, CertMgr.getInstance().changePassword(101, dn, PW, "efgh5678#"));
		server.stop();
		StaticClass.REAL_SERVER_URL = shipped;
	}

	@Test
	public void backWhileExportRunsShowsNoAlertOnTheClosedScreen() throws Exception {
		XcsServer server = new XcsServer(0);
		String shipped = StaticClass.REAL_SERVER_URL;
		StaticClass.REAL_SERVER_URL = server.url();
		Npki.store(app());
		File pc = Files.createTempDirectory("pc").toFile();
		File dir = new File(pc, "NPKI/yessign/USER/" + Npki.user(pc, "홍길동()0001", PW, IDN, 365));
		Intent i = new Intent().putExtra("Cert", Files.readAllBytes(new File(dir, "signCert.der").toPath()))
				.putExtra("Key", Files.readAllBytes(new File(dir, "signPri.key").toPath())).putExtra("sign_cert_password_password_key", PW.getBytes());
		XCSTestExportCertificate e = Robolectric.buildActivity(XCSTestExportCertificate.class, i).setup().get();
		code(e, R.id.GetAuthenticationcode_Export1, R.id.GetAuthenticationcode_Export2, R.id.GetAuthenticationcode_Export3);
		e.findViewById(R.id.ExportCertificatebutton).performClick();
		// The cancel targets the latest dialog right after the click, which at this point is the
		// export's progress dialog.
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // the user cancels the progress, then goes back
		e.onBackPressed();
		// The export thread is held in a field that is not public, so reflection with
		// setAccessible reads it. Joining it ensures the background export has ended before the
		// check.
		Field t = XCSTestExportCertificate.class.getDeclaredField("mExportCertificateThread");
		t.setAccessible(true);
		((Thread) t.get(e)).join();
		// Runs anything the finished thread posted to the main looper, so an alert it tried to
		// show would be visible to the assertion.
		idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		server.stop();
		StaticClass.REAL_SERVER_URL = shipped;
	}
}
