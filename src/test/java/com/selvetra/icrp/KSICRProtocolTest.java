/*
 * Runs the import and export exchange against a local IcrpServer with two clients. The phone gets
 * an eight-digit number, and the PC derives a SEED IV and key from that number. The PC is refused
 * once with a wrong number, then sends a certificate and a key file, and the phone's next import2
 * returns both byte for byte.
 */
package com.selvetra.icrp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.TestCerts;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import kr.go.pelraro.nip.stub.IcrpServer;

import org.junit.Test;

public class KSICRProtocolTest
{
	@Test
	public void importGetsNumberThenCertificateAndKeyExportedWithIt() throws Exception
	{
		IcrpServer server = new IcrpServer();
		try
		{
			KSICRProtocol phone = new KSICRProtocol("127.0.0.1", server.port());
			Hashtable r1 = phone.import1();
			assertEquals("SC200", r1.get("CODE"));
			String number = (String) r1.get("RANDOMNUMBER");
			assertTrue(number.matches("\\d{8}"));
			// Before the PC has exported anything, import2 answers SE302 rather than a
			// certificate.
			assertEquals("SE302", phone.import2().get("CODE"));

			// the PC: the user types the number shown on the phone (a wrong one first)
			File dir = Files.createTempDirectory("icrp").toFile();
			byte[] cert = TestCerts.make("C=KR,O=yessign,CN=hong", "C=KR,O=yessign,CN=yessign Test Root CA");
			Files.write(new File(dir, "signPri.key").toPath(), new byte[] { 7, 7 });
			Hashtable seed = ProtocolBase.seedData(number);
			byte[] iv = (byte[]) seed.get("SEED_IV");
			byte[] key = (byte[]) seed.get("SEED_SECRETKEY");
			KSICRProtocol pc = new KSICRProtocol("127.0.0.1", server.port());
			// The wrong number is sent with the IV and key derived from the right one, so only the
			// number decides between SE301 here and SC210 on the next line.
			assertEquals("SE301", pc.export1(iv, key, "00000000").get("CODE"));
			assertEquals("SC210", pc.export1(iv, key, number).get("CODE"));
			assertEquals("SC211", pc.export2(new KSCertificate(cert, dir.getPath()), "hong").get("CODE"));

			Hashtable r2 = phone.import2();
			assertEquals("SC201", r2.get("CODE"));
			assertArrayEquals(cert, (byte[]) r2.get("CERT"));
			assertArrayEquals(new byte[] { 7, 7 }, (byte[]) r2.get("KEY"));
			phone.close();
		}
		finally
		{
			server.stop();
		}
	}
}
