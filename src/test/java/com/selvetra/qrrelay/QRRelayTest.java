package com.selvetra.qrrelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSNative;
import com.selvetra.ks.TestCerts;

import java.io.ByteArrayOutputStream;

import kr.go.pelraro.nip.stub.QrRelayServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRRelayTest
{
	private static final String TRUST = "qrrelay_truststore.bks";

	@After
	public void tearDown()
	{
		KSNative.setInstance(new KSNative());
	}

	/** The native QR step's output: [3 bytes][len][url][len][auth value][len][SEED key]. */
	private static void decryptedQrIs(String url, String auth, byte[] key)
	{
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(1);
		p.write(0);
		p.write(0);
		for (byte[] field : new byte[][] { url.getBytes(), auth.getBytes(), key })
		{
			p.write(field.length);
			p.write(field, 0, field.length);
		}
		byte[] plain = p.toByteArray();
		KSNative.setInstance(new KSNative()
		{
			public int qrdecrypt(byte[] out, byte[] in, int len)
			{
				System.arraycopy(plain, 0, out, 0, plain.length);
				return plain.length;
			}
		});
	}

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
		assertEquals("-713", error("AAAA", ctx)); // the native QR decryption is not available

		QrRelayServer server = new QrRelayServer("stubs/qrrelay-server.p12");
		try
		{
			byte[] seedKey = "0123456789abcdef".getBytes();
			byte[] cert = TestCerts.make("C=KR,O=yessign,CN=hong", "C=KR,O=yessign,CN=yessign Test Root CA");
			server.offer("482913", seedKey, cert, new byte[] { 3, 1, 4 });

			decryptedQrIs(server.url() + "?id=1", "482913", seedKey);
			QRRelay relay = new QRRelay("AAAA", TRUST, ctx);
			assertArrayEquals(cert, relay.getCertByte());
			assertArrayEquals(new byte[] { 3, 1, 4 }, relay.getKeyByte());
			assertTrue(server.lastOsInfo.startsWith("android%7C"));
			assertTrue(relay.saveCertAndKey(relay.getCertByte(), relay.getKeyByte(), ctx));
			KSCertificate saved = (KSCertificate) KSCertificateLoader.getUserCertificateListWithGpki(ctx).get(0);
			assertArrayEquals(new byte[] { 3, 1, 4 }, saved.getKeyByteArray());

			assertEquals("No certificate for this code", error("AAAA", ctx)); // taken once
		}
		finally
		{
			server.stop();
		}
	}
}
