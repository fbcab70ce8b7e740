/*
 * Drives KSHsaNet against a local HsaServer. For a VID the server was offered, putIdv returns 0,
 * getCnum gives six digits, and the certificate and key come back unchanged. For an unknown VID,
 * putIdv returns -211 and getCnum then throws KSException.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import kr.go.pelraro.nip.stub.HsaServer;

import org.junit.Test;

public class KSHsaNetTest
{
	@Test
	public void copiesCertificateOfferedForVid() throws Exception
	{
		HsaServer server = new HsaServer();
		try
		{
			byte[] cert = TestCerts.make("C=KR,O=yessign,CN=hong", "C=KR,O=yessign,CN=yessign Test Root CA");
			server.offer("8001011234567", cert, new byte[] { 9, 8, 7 });

			// The same local host and port serve as both address pairs the constructor takes.
			KSHsaNet hsa = new KSHsaNet("127.0.0.1", server.port(), "127.0.0.1", server.port(), "8001011234567");
			assertEquals(0, hsa.putIdv());
			assertTrue(hsa.getCnum().matches("\\d{6}"));
			assertEquals(0, hsa.getCertificateSofo());
			assertArrayEquals(cert, hsa.getHsaCert());
			assertArrayEquals(new byte[] { 9, 8, 7 }, hsa.getHsaKey());
			hsa.close();

			KSHsaNet wrong = new KSHsaNet("127.0.0.1", server.port(), "127.0.0.1", server.port(), "0000000000000");
			assertEquals(-211, wrong.putIdv());
			try
			{
				wrong.getCnum();
				fail();
			}
			catch (KSException expected)
			{
			}
			wrong.close();
		}
		finally
		{
			server.stop();
		}
	}
}
