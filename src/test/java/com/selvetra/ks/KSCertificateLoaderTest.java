/*
 * Checks the certificate loader against files laid out under the emulated SD card. setUp wipes
 * that storage and writes one user certificate with a three-byte key into an NPKI USER folder, and
 * the tests read it back through the loader. The first test also expects CA roots copied out of
 * the app assets and a second user certificate from a GPKI folder. The second test reads subject,
 * issuer, expiry, hash and the km files of the setUp certificate.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KSCertificateLoaderTest
{
	private static final String ISSUER = "C=KR,O=yessign,CN=yessign Test Root CA";
	private Context ctx;
	private byte[] cert;
	private File userDir;

	@Before
	public void setUp() throws Exception
	{
		// Marks external storage as mounted before any path under CertificateSource.sdCardPath is
		// used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		// sdCardPath is shared by every test in the sandbox, so files left by an earlier test
		// would change the counts asserted below.
		TestCerts.clearStorage();
		cert = TestCerts.make("C=KR,O=yessign,OU=personal,CN=홍길동()0001", ISSUER);
		userDir = new File(CertificateSource.sdCardPath + "/NPKI/yessign/USER/cn=hong");
		userDir.mkdirs();
		Files.write(new File(userDir, "signCert.der").toPath(), cert);
		Files.write(new File(userDir, "signPri.key").toPath(), new byte[] { 1, 2, 3 });
	}

	@Test
	public void copiesCaRootsListsNpkiAndGpkiCertificatesAndLoadsKey() throws Exception
	{
		File gpki = new File(CertificateSource.sdCardPath + "/GPKI/Certificate/class2");
		gpki.mkdirs();
		Files.write(new File(gpki, "kim_sig.cer").toPath(), TestCerts.make("C=KR,O=Government,CN=kim", "C=KR,O=GPKI,CN=GPKI Test CA"));

		Vector roots = KSCertificateLoader.getRootCertificateList(ctx);
		assertEquals("KISA Test Root CA", ((KSCertificate) roots.get(0)).getSubjectName());
		// Six CA certificates are expected once the asset copy has run, and the next lines compare
		// one copied file with its asset byte for byte.
		assertEquals(6, KSCertificateLoader.getCACertificateList(ctx).size());
		InputStream asset = ctx.getAssets().open("NPKI/NCASign/signCert.der");
		assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(CertificateSource.sdCardPath + "/NPKI/NCASign/signCert.der").toPath()));

		Vector users = KSCertificateLoader.getUserCertificateListWithGpki(ctx);
		// The NPKI certificate from setUp comes first and the GPKI kim_sig.cer second, and the
		// assertions rely on that order by index.
		assertEquals(2, users.size());
		KSCertificate user = (KSCertificate) users.get(0);
		assertEquals("홍길동()0001", user.getSubjectName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, user.getKeyByteArray());
		assertEquals("kim", ((KSCertificate) users.get(1)).getSubjectName());
		// Two issuer names are joined by '|', one of them in upper case, and exactly one
		// certificate passes. That shows the issuer match ignores case, and the GPKI certificate,
		// whose issuer CN differs, is left out.
		assertEquals(1, KSCertificateLoader.cnCertFilter(users, "YESSIGN TEST ROOT CA|other").size());
	}

	@Test
	public void certificateGivesDetailsAndExportFiles() throws Exception
	{
		// The km pair is written beside the sign pair before loading, so the loaded certificate
		// can return all four files.
		Files.write(new File(userDir, "kmCert.der").toPath(), new byte[] { 4 });
		Files.write(new File(userDir, "kmPri.key").toPath(), new byte[] { 5 });
		KSCertificate c = (KSCertificate) KSCertificateLoader.getUserCertificateListWithGpki(ctx).get(0);

		// The subject DN comes back in the reverse order of the string it was made from, with CN
		// first.
		assertEquals("CN=홍길동()0001,OU=personal,O=yessign,C=KR", c.getSubjectDn());
		assertEquals("yessign Test Root CA", c.getIssuerCn());
		assertEquals("yessign", c.getIssuerName());
		assertFalse(c.isExpired());
		// For a certificate valid for another year, isExpired is false and isExpiredTime gives 1.
		assertEquals(1, c.isExpiredTime());
		// getNotAfter is expected to equal the first ten characters of getExpiredTime.
		assertEquals(c.getExpiredTime().substring(0, 10), c.getNotAfter());
		String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(cert)));
		// getCertHashHex is the SHA-1 of the DER bytes written as hex with colons, and removing
		// the colons must give the 40-digit lower-case form computed here.
		assertEquals(sha1, c.getCertHashHex().replace(":", ""));
		assertArrayEquals(cert, c.getCertByteArray());
		assertArrayEquals(new byte[] { 1, 2, 3 }, c.getKeyByteArray());
		assertArrayEquals(new byte[] { 4 }, c.getKmCertByteArray());
		assertArrayEquals(new byte[] { 5 }, c.getKmKeyByteArray());
	}
}
