/*
 * Drives the certificate management screens end to end against files made by Npki. certs() creates
 * the CA store, one user certificate on external storage and the user list, so every test starts
 * with exactly one row. Most tests tap that row and a slide-menu button with CertSteps.menu, take
 * the started screen with next(), and type on the keypad with type(). Results are checked on the
 * screen (result code, result extra, message text) and again in CertMgr directly, for example
 * verifyPassword returning 0 or getCertTree listing a name. Where a PIN screen is started, the
 * test hands its result back to the caller with receiveResult.
 */
package com.nortevia.xecure;

import static com.nortevia.xecure.CertSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.*;
import com.nortevia.xecure.ui.transkey.XecureSmartVerifyVidWithTransKey;
import com.nortevia.xecure.ui.xkeypad.*;

import kr.go.pelraro.nip.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CertManageTest {
	/**
	 * Normalized DN returned by Npki.user; the detail screen must show exactly this string.
	 */
	String dn;
	XecureSmartCertMgrUser list;

	@Before
	public void certs() throws Exception {
		Npki.store(app());
		dn = Npki.user(ext(), "홍길동()0001", PW, IDN, 365);
		list = Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get();
		idle();
	}

	/**
	 * Reads a TextView's text by id; the view must exist and be a TextView or the cast fails.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailListsFieldsAndChecksValidityUpToTheRoot() throws Exception {
		// Runs the detail screen's AsyncTask work inline on the calling thread, so the
		// verification result is already computed when the screen is set up.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		menu(list, 0, "자세히 보기");
		XecureSmartCertDetailInfo d = next(list, XecureSmartCertDetailInfo.class);
		assertEquals(dn, text(d, R.id.main_msg));
		// Only a lower bound of seven field rows is pinned, so adding fields does not break the
		// test.
		assertTrue(d.getListView().getCount() >= 7);
		// Advances the main looper 300 ms so delayed UI posts run before the verification message
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertEquals(d.getString(R.string.cert_detail_info_verify_normal_decorated), text(d, R.id.sub_msg1));
	}

	@Test
	public void deleteAsksThenRemovesTheCertificate() {
		menu(list, 0, "삭제");
		// The delete menu opens a confirmation dialog; only its positive button removes the
		// certificate.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void ownerCheckWithRightAndWrongVid() throws Exception {
		// The second VID differs from IDN only in its last digit, so it reaches the same flow and
		// must fail the comparison.
		for (String vid : new String[] { IDN, "8001011234568" }) {
			menu(list, 0, "소유자 검증");
			XecureSmartVerifyVidWithXecureKeypad v = next(list, XecureSmartVerifyVidWithXecureKeypad.class);
			assertTrue(v.findViewById(R.id.vid_edittext).getHeight() > 0); // scrolls on a small screen
			type(v, R.id.password_edittext, PW);
			type(v, R.id.vid_edittext, vid);
			assertTrue(v.isFinishing());
			// A matching VID ends with RESULT_OK, a mismatch with result code 2; in both cases the
			// screen finishes.
			assertEquals(vid.equals(IDN) ? Activity.RESULT_OK : 2, shadowOf(v).getResultCode());
		}
	}

	@Test
	public void changePasswordChecksOldConfirmAndFormatThenChanges() throws Exception {
		menu(list, 0, "암호변경");
		XecureSmartChangePasswordWithXecureKeypad c = next(list, XecureSmartChangePasswordWithXecureKeypad.class);
		assertTrue(c.findViewById(R.id.new_password_confirm_edittext).getHeight() > 0); // scrolls on a small screen
		// All three fields are filled wrong at once; the message after each entry shows which rule
		// the screen reports while several fail.
		type(c, R.id.password_edittext, "wrong123!");
		type(c, R.id.new_password_edittext, "efgh5678#");
		type(c, R.id.new_password_confirm_edittext, "efgh5678$");
		// With old password, format and confirmation all wrong, the old-password message is the
		// one shown.
		assertEquals("비밀번호가 올바르지 않습니다.", text(c, R.id.top_desc_text));
		type(c, R.id.password_edittext, PW);
		assertEquals(c.getString(R.string.incorrect_confirm_password), text(c, R.id.top_desc_text));
		type(c, R.id.new_password_edittext, "abcdefgh");
		// "abcdefgh" has no digit or symbol; even though the confirmation still mismatches, the
		// format message is shown instead.
		assertEquals(c.getString(R.string.password_syntax_error), text(c, R.id.top_desc_text));
		type(c, R.id.new_password_edittext, "efgh5678#");
		type(c, R.id.new_password_confirm_edittext, "efgh5678#");
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(1, shadowOf(c).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
		// The change is checked in CertMgr itself: the new password opens the key on media 101.
		assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, dn, "efgh5678#"));
	}

	@Test
	public void moveToAppData() {
		menu(list, 0, "암호변경");
		// Discards the intent the change-password button started, so next() below sees the move
		// screen's intent rather than that one.
		shadowOf(list).getNextStartedActivity();
		((com.nortevia.xecure.ui.menu.XGridMenuView) ((android.view.ViewGroup) list.findViewById(R.id.menu_layout)).getChildAt(0)).getMenuItems().get(4).performClick();
		XecureSmartMoveCertificateToAppData m = next(list, XecureSmartMoveCertificateToAppData.class);
		((TextView) m.findViewById(R.id.password_edittext)).setText(PW);
		m.findViewById(R.id.top_right_button).performClick();
		// The move also asks for confirmation before anything happens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Result extra 3 for a move, against 1 for a password change above.
		assertEquals(3, shadowOf(m).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
		assertEquals(0, CertMgr.getInstance().verifyPassword(1401, 14, dn, PW));
		// An empty tree on media 101 shows the certificate was moved, not copied, to media 1401.
		assertEquals("", CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null));
	}

	@Test
	public void copyToSoftwareTokenWithPinThenChangePin() {
		// The selected certificate is passed as the tab-separated fields of getCertTree, split
		// into a string array.
		Intent i = new Intent(list, CopyCertificate.class).putExtra("copy_cert_src_media_id_key", 101)
				.putExtra("copy_cert_dst_media_id_key", 401).putExtra("copy_cert_selected_cert_data_key",
						CertMgr.getInstance().getCertTree(101, 2, 0, 0, "", null).split("\t"));
		CopyCertificate c = Robolectric.buildActivity(CopyCertificate.class, i).setup().get();
		((TextView) c.findViewById(R.id.password_edittext)).setText(PW);
		c.findViewById(R.id.top_right_button).performClick();
		// Copying to media 401 first starts the PIN screen to set the token PIN.
		PKCS11Password p = next(c, PKCS11Password.class);
		((TextView) p.findViewById(R.id.input_password_edittext)).setText("pin1234!");
		p.findViewById(R.id.input_password_ok_btn).performClick();
		// Feeds the PIN screen's result code back to the copy screen, which then finishes the
		// copy.
		shadowOf(c).receiveResult(new Intent(c, PKCS11Password.class), shadowOf(p).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertTrue(CertMgr.getInstance().getCertTree(401, 2, 0, 5, "", null).contains("홍길동"));

		// The PIN change is checked by logging in to the token with the new PIN, where 0 means
		// success.
		PKCS11PasswordChange pc = Robolectric.buildActivity(PKCS11PasswordChange.class).setup().get();
		((TextView) pc.findViewById(R.id.password_edittext)).setText("pin1234!");
		((TextView) pc.findViewById(R.id.new_password_edittext)).setText("pin5678!");
		((TextView) pc.findViewById(R.id.new_password_confirm_edittext)).setText("pin5678!");
		pc.findViewById(R.id.top_right_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pc).getResultCode());
		assertEquals(0, com.nortevia.xecure.core.CoreWrapper.loginPKCS11("Nortevia PKCS#11", "pin5678!"));
	}

	@Test
	public void importedCertificateWithSlashInItsNameIsListed() throws Exception {
		// Builds a PC-style folder in a temp directory. The slash in "A/S()0002" splits the
		// certificate folder into two levels, and the same path built here still reaches
		// signCert.der and signPri.key.
		File pc = Files.createTempDirectory("pc").toFile();
		File dir = new File(pc, "NPKI/yessign/USER/" + Npki.user(pc, "A/S()0002", PW, IDN, 365));
		// importCert returns 0 on success; the null arguments are left unused for a file import.
		assertEquals(0, CertMgr.getInstance().importCert(1401, null, null, null, new File(dir, "signCert.der").getPath(),
				new File(dir, "signPri.key").getPath(), null, null));
		assertTrue(CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null).contains("A/S()0002"));
	}

	@Test
	public void copyToAppDataShowsTheNewPasswordFields() {
		Intent i = new Intent(list, CopyCertificate.class).putExtra("copy_cert_src_media_id_key", 101)
				.putExtra("copy_cert_dst_media_id_key", 1401).putExtra("copy_cert_selected_cert_data_key",
						CertMgr.getInstance().getCertTree(101, 2, 0, 0, "", null).split("\t"));
		CopyCertificate c = Robolectric.buildActivity(CopyCertificate.class, i).setup().get();
		// For destination 1401 the screen asks for a new password instead of the source password.
		assertEquals(android.view.View.VISIBLE, c.findViewById(R.id.new_password_input_view).getVisibility());
		assertEquals(android.view.View.GONE, c.findViewById(R.id.password_input_view).getVisibility());
	}

	@Test
	public void ownerCheckOnSoftwareTokenAsksForThePinOnce() throws Exception {
		// Reuses the earlier test so the certificate sits on media 401 with PIN "pin5678!".
		copyToSoftwareTokenWithPinThenChangePin();
		Intent i = new Intent(list, XecureSmartVerifyVidWithXecureKeypad.class).putExtra("xecure_smart_verify_vid_media_id_key", 401)
				.putExtra("xecure_smart_verify_vid_data_key", CertMgr.getInstance().getCertTree(401, 2, 0, 0, "", null).split("\t"));
		XecureSmartVerifyVidWithXecureKeypad v = Robolectric.buildActivity(XecureSmartVerifyVidWithXecureKeypad.class, i).setup().get();
		type(v, R.id.vid_edittext, IDN);
		PKCS11Password p = next(v, PKCS11Password.class);
		((TextView) p.findViewById(R.id.input_password_edittext)).setText("pin5678!");
		p.findViewById(R.id.input_password_ok_btn).performClick();
		shadowOf(v).receiveResult(new Intent(v, PKCS11Password.class), shadowOf(p).getResultCode(), null);
		// Drains every intent the screen started after the PIN; none may be a second PIN screen.
		for (Intent n; (n = shadowOf(v).getNextStartedActivity()) != null;)
			assertNotEquals(PKCS11Password.class.getName(), n.getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
	}

	@Test
	public void ownerCheckOnSoftwareTokenWithTransKeyEndsAfterThePin() throws Exception {
		copyToSoftwareTokenWithPinThenChangePin();
		Intent i = new Intent(list, XecureSmartVerifyVidWithTransKey.class).putExtra("xecure_smart_verify_vid_media_id_key", 401)
				.putExtra("xecure_smart_verify_vid_data_key", CertMgr.getInstance().getCertTree(401, 2, 0, 0, "", null).split("\t"));
		XecureSmartVerifyVidWithTransKey v = Robolectric.buildActivity(XecureSmartVerifyVidWithTransKey.class, i).setup().get();
		// Feeds the VID in as keypad result bytes instead of typing it.
		v.setTransKeyResult(1, IDN.getBytes()); // the VID as the keypad hands it over
		v.findViewById(R.id.top_right_button).performClick();
		PKCS11Password p = next(v, PKCS11Password.class);
		((TextView) p.findViewById(R.id.input_password_edittext)).setText("pin5678!");
		p.findViewById(R.id.input_password_ok_btn).performClick();
		shadowOf(v).receiveResult(new Intent(v, PKCS11Password.class), shadowOf(p).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		// The screen must finish by itself once the PIN result arrives, with nothing else left to
		// enter.
		assertTrue(v.isFinishing());
	}

	@Test
	public void rootVerificationShowsFingerprint() throws Exception {
		XecureSmartCertMgrRoot root = Robolectric.buildActivity(XecureSmartCertMgrRoot.class).setup().get();
		menu(root, 0, "루트인증기관검증");
		XecureSmartVerifyRoot v = next(root, XecureSmartVerifyRoot.class);
		// The expected fingerprint is the SHA-1 of the root certificate file Npki.store wrote to
		// app files.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File(app(), "NPKI/KISA/signCert.der").toPath()));
		// The screen prints the hash as lowercase hex pairs joined by colons, so the first five
		// characters are the first two bytes.
		assertEquals(String.format("%02x", sha1[0]) + ":" + String.format("%02x", sha1[1]), text(v, R.id.hash_value).substring(0, 5));
		// 20 SHA-1 bytes give 40 hex digits plus 19 colons, 59 characters in all.
		assertEquals(59, text(v, R.id.hash_value).length());
	}
}
