/*
 * Tests the relay import end to end. A QR string that does not decrypt fails with -713. A QR code
 * from a local QrRelayServer offer yields the offered certificate and key, and a save makes the
 * loader list it. The same QR code then fails a second time, because the server hands it out once.
 */
package com.selvetra.qrrelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.TestCerts;

import kr.go.pelraro.nip.stub.QrRelayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRRelayTest
{
	private static final String TRUST = "qrrelay_truststore.bks";

	/**
	 * Returns the QRRelayException message for a QR string that must fail. fail() throws an
	 * AssertionError that this catch does not take, so a constructor that succeeds fails the test
	 * and the null return is not reached.
	 */
	private static String error(String qr, Context ctx)
	{
		try
		{
			new QRRelay(qr, TRUST, ctx);
			fail();
		}
		catch (QRRelayException e)
		{
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void importsCertificateExportedThroughRelay() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = RuntimeEnvironment.getApplication();
		TestCerts.clearStorage();
		assertEquals("-713", error("AAAAAAAAAAAAAAAAAAAAAA==", ctx)); // not the relay's QR code: does not decrypt

		QrRelayServer server = new QrRelayServer("stubs/qrrelay-server.p12");
		try
		{
			byte[] seedKey = "0123456789abcdef".getBytes();
			byte[] cert = TestCerts.make("C=KR,O=yessign,CN=hong", "C=KR,O=yessign,CN=yessign Test Root CA");
			String qr = server.offer("482913", seedKey, cert, new byte[] { 3, 1, 4 });

			QRRelay relay = new QRRelay(qr, TRUST, ctx);
			assertArrayEquals(cert, relay.getCertByte());
			assertArrayEquals(new byte[] { 3, 1, 4 }, relay.getKeyByte());
			// %7C is the percent-encoded '|', so the OS string reaches the server still encoded.
			assertTrue(server.lastOsInfo.startsWith("android%7C"));
			assertTrue(relay.saveCertAndKey(relay.getCertByte(), relay.getKeyByte(), ctx));
			KSCertificate saved = (KSCertificate) KSCertificateLoader.getUserCertificateListWithGpki(ctx).get(0);
			assertArrayEquals(new byte[] { 3, 1, 4 }, saved.getKeyByteArray());

			assertEquals("No certificate for this code", error(qr, ctx)); // taken once
		}
		finally
		{
			server.stop();
		}
	}
}
