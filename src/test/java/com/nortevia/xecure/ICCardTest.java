/*
 * Runs the IC card library (ICCardMgr) against a mock IsoDep tag. Before each test a new card is
 * made with a random id, the CA store and a user certificate are written, and the first
 * certificate from media 101 is loaded. copy() writes that certificate to the card. Tests then
 * read it back through TokenControl, sign on the card and check the PKCS#7 with Bouncy Castle, or
 * enroll a new card certificate from a local CMP CA stub. Result strings are "0000|0" on success,
 * or code, text and remaining tries separated by "|".
 */
package com.nortevia.xecure;

import static com.nortevia.xecure.CertSteps.*;
import static org.junit.Assert.*;

import java.security.SecureRandom;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.stub.CmpCaServer;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IC card library against the stand-in card (PIN 123456, 3 tries); the example below is the caller's part. */
@RunWith(RobolectricTestRunner.class)
public class ICCardTest {
	static final byte[] PIN = "123456".getBytes();
	ICCardMgr mgr = new ICCardMgr();
	IsoDep card;
	XDetailData cert;

	// ---- example caller: a card the NFC dispatch hands over, the store's certificate copied onto it

	@Before
	public void cardAndCertificate() throws Exception {
		// A new random 7-byte id per test gives each test its own card.
		byte[] id = new byte[7];
		new SecureRandom().nextBytes(id);
		card = IsoDep.get(Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0));
		Npki.store(app());
		Npki.user(ext(), "홍길동", PW, IDN, 365);
		// Row 0 of media 101's tree is the certificate just written to external storage.
		cert = XDetailDataParser.parse(CertMgr.getInstance().getCertTree(101, 2, 0, 0, "", ""), 0).get(0);
	}

	/**
	 * Copies the loaded certificate with the given PIN, using PW to open its private key.
	 */
	String copy(byte[] pin) {
		return mgr.copyCertToICCard(card, pin, cert, PW.getBytes(), 101, (byte) 16, (byte) 0, (byte) 1, "auth", 0);
	}

	// ---- jobs

	@Test
	public void copyToCardNeedsThePin() {
		// One wrong PIN leaves 2 of the 3 tries, and the correct PIN then succeeds with "0000|0".
		assertEquals("63C2|wrong PIN|2", copy("000000".getBytes()));
		assertEquals("0000|0", copy(PIN));
	}

	@Test
	public void certificateListReadsBackFromTheCard() {
		copy(PIN);
		XDetailData row = cardCertificate(0);
		// Field 2 of the card row and field 7 of the store row hold the same value.
		assertEquals(cert.getValue(7), row.getValue(2));
		assertEquals(Npki.CA_DN, row.getValue(3));
	}

	/**
	 * Verifies the PIN, then fetches one certificate in the same session. The args bundle is
	 * reused, so the PIN stays in it. The DER is then parsed as a list row with mode 3.
	 */
	XDetailData cardCertificate(int index) {
		TokenControl t = new TokenControl(card);
		Bundle args = new Bundle(), out = new Bundle();
		args.putString("REQUEST_ACTION", "VERIFY_PIN");
		args.putByteArray("PIN", PIN);
		t.Transmit(args, out);
		args.putString("REQUEST_ACTION", "GET_CERTIFICATE");
		args.putInt("CERTIFICATE_INDEX", index);
		t.Transmit(args, out);
		byte[] der = out.getByteArray("CERTIFICATE");
		return XDetailDataParser.parse(mgr.makeCertificateListFromByteArray(der, der.length), 3).get(0);
	}

	@Test
	public void signsOnTheCardAsPkcs7() throws Exception {
		copy(PIN);
		byte[] data = "to be signed".getBytes();
		// The result is a Base64 PKCS#7 without content, so the data is supplied again when it is
		// parsed below.
		String p7 = mgr.encodePKCS7(card, 0, data, (byte) 32, (byte) 0, PIN);
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(data), java.util.Base64.getDecoder().decode(p7));
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder x = (X509CertificateHolder) sd.getCertificates().getMatches(null).iterator().next();
		// The signer certificate in the PKCS#7 must equal the certificate exported from media 101.
		assertArrayEquals(CoreWrapper.getExportRawSignCert(101, cert.getValue(7)), x.getEncoded());
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(x)));
	}

	@Test
	public void cardCertificateFromTheCa() throws Exception {
		CmpCaServer ca = new CmpCaServer(0);
		// The CA stub maps reference number "12345678" to its authorization code and DN; "WRONG"
		// below matches no code.
		ca.refs.put("12345678", new String[] { "ABCD-EFGH", "CN=홍길동,OU=personal4IB,O=yessign,C=KR" });
		System.setProperty("xecure.iccard.ca.host", "127.0.0.1");
		System.setProperty("xecure.iccard.ca.port", String.valueOf(ca.port()));
		try {
			// PIN, key pair on the card, proof of possession signed on the card, CMP to the CA, certificate and R onto the card
			String r = mgr.requestICCardCertificate(card, PIN, (byte) 16, (byte) 1, (byte) 0, (byte) 0, 0, "CN=홍길동,OU=personal4IB,O=yessign,C=KR",
					"12345678", "pki", 1, "CN=Stub CMP CA,O=yessign,C=KR", "ABCD-EFGH", 0, (byte) 1, "auth", 0);
			assertEquals("0000|0", r);
			// The enrollment leaves a 20-byte VID random value, the same length Npki uses for R.
			assertEquals(20, CoreWrapper.getVIDRandom().length);
			XDetailData row = cardCertificate(0);
			assertEquals("CN=홍길동,OU=personal4IB,O=yessign,C=KR", row.getValue(2));
			assertEquals("CN=Stub CMP CA,O=yessign,C=KR", row.getValue(3));

			assertEquals("CMP인증서 발급 실패.", mgr.requestICCardCertificate(card, PIN, (byte) 16, (byte) 1, (byte) 0, (byte) 0, 0,
					"CN=홍길동,OU=personal4IB,O=yessign,C=KR", "12345678", "pki", 1, "CN=Stub CMP CA,O=yessign,C=KR", "WRONG", 0, (byte) 1, "auth", 0));
		} finally {
			// Clears the properties and stops the stub even when an assert fails, so later tests
			// do not reach a dead CA.
			System.clearProperty("xecure.iccard.ca.host");
			System.clearProperty("xecure.iccard.ca.port");
			ca.stop();
		}
	}
}
