/*
 * Finds, lists, verifies, copies, imports and deletes certificates by scanning the NPKI folders
 * under each media root, and matches user folders by the RFC 2253 subject DN of their
 * signCert.der. Every lookup goes through certFiles, which rescans the disk on each call, so
 * nothing is cached apart from the singleton. Key files are read through readKey, which decrypts
 * with decryptKey except on 4xx media. New or copied keys are encrypted with encryptKey where the
 * target media needs it and written by store. Public methods report errors by returning a negative
 * code after fail has left a message in XCoreUtil.
 */
package com.nortevia.xecure.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import android.content.Context;
import android.os.Environment;

import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.util.XCoreUtil;

/**
 * Certificate store over the NPKI folder layout: user certificates in
 * {@code <media root>/NPKI/<CA>/USER/<subject DN>/signCert.der, signPri.key[, kmCert.der, kmPri.key]},
 * CA and root certificates in {@code <root>/NPKI/<CA>/signCert.der}. Media: 101 external storage,
 * 1401 app data, 1 the CA/root store (app data), 401 the software token (keys kept unencrypted
 * behind the token PIN). Keys are PKCS#8 encrypted with SEED (pbeWithSHA1AndSEED-CBC).
 */
public class CertMgr {
	/**
	 * Algorithm identifier written into each key that encryptKey produces; decryptKey does not
	 * check it and reads only the salt and iteration count from its parameters.
	 */
	static final String SEED_PBE_OID = "1.2.410.200004.1.15";
	/**
	 * Type of the otherName entry in the certificate's subject alternative names that
	 * verifyCertOwner compares against.
	 */
	static final String VID_OID = "1.2.410.200004.10.1.1";
	/**
	 * Type of the private key attribute whose bit string is the random value R that
	 * verifyCertOwner hashes.
	 */
	static final String VID_RANDOM_OID = "1.2.410.200004.10.1.1.3";

	private static CertMgr mInstance;

	/**
	 * Lazily created shared instance; synchronized so that concurrent first calls get a single
	 * object.
	 */
	public static synchronized CertMgr getInstance() {
		if (mInstance == null)
			mInstance = new CertMgr();
		return mInstance;
	}

	/** Media IDs of a media type, e.g. 100 gives "101". */
	public String getMediaList(int mediaType, int a, int b) {
		// Only types 100, 400 and 1400 have a media, each with the single ID type + 1. The a and b
		// arguments are ignored, and any other type gives an empty string.
		if (mediaType == 100 || mediaType == 400 || mediaType == 1400)
			return String.valueOf(mediaType + 1);
		return "";
	}

	static File mediaRoot(int mediaID) {
		Context c = XApplication.getContext();
		// The root is chosen by the hundreds digit: 101 gives 1, external storage; 401 gives 4,
		// the pkcs11 folder under app files. Any other ID, such as 1 (1/100 = 0) or 1401 (1401/100
		// = 14), falls to the app's files folder, so media 1 and 1401 share one root.
		switch (mediaID / 100) {
		case 1:
			String path = XCoreUtil.getInstance().getExternalPath();
			// An empty configured external path falls back to the platform's external storage
			// directory.
			return path.length() > 0 ? new File(path) : Environment.getExternalStorageDirectory();
		case 4:
			return new File(c.getFilesDir(), "pkcs11");
		default:
			return c.getFilesDir();
		}
	}

	/** tree 0 root, 1 CA, 2 user; format 5 list rows, 0 full records; listFlag 20 filters by search/serial. */
	public String getCertTree(int mediaID, int tree, int listFlag, int format, String search, String serial) {
		// Rows are joined by newlines and fields by tabs, with no trailing newline; an empty
		// string means no certificate was listed.
		StringBuilder sb = new StringBuilder();
		for (File f : certFiles(mediaID, tree)) {
			X509Certificate cert = readCert(f);
			if (cert == null)
				continue;
			String subject = dn(cert.getSubjectX500Principal());
			String issuer = dn(cert.getIssuerX500Principal());
			String serialHex = cert.getSerialNumber().toString(16);
			// With listFlag 20, a non-empty search must occur in the issuer or subject DN, and a
			// non-empty serial must equal the lowercase, unpadded hex serial, ignoring case. For
			// example, "0a1b" does not match serial 0xa1b. Other flags list everything.
			if (listFlag == 20 && ((search != null && search.length() > 0 && !issuer.contains(search) && !subject.contains(search))
					|| (serial != null && serial.length() > 0 && !serial.equalsIgnoreCase(serialHex))))
				continue;
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long left = cert.getNotAfter().getTime() - System.currentTimeMillis();
			// State 2 means expired, 1 means at most 31 days left, and 0 otherwise; for example,
			// 10 days left gives 1. The 31-day span (2,678,400,000 ms) exceeds int range, so the
			// product is computed as long.
			String state = left < 0 ? "2" : left <= 31L * 24 * 3600 * 1000 ? "1" : "0";
			// Format 5 gives five fields: state, media ID, subject, issuer and expiry. Any other
			// format gives nine fields: state, "V" plus the version, file path, hex serial,
			// issuer, start, expiry, subject and signature algorithm.
			String[] values = format == 5
					? new String[] { state, String.valueOf(mediaID), subject, issuer, fmt.format(cert.getNotAfter()) }
					: new String[] { state, "V" + cert.getVersion(), f.getPath(), serialHex, issuer,
							fmt.format(cert.getNotBefore()), fmt.format(cert.getNotAfter()), subject, cert.getSigAlgName() };
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(String.join("\t", values));
		}
		return sb.toString();
	}

	public int verifyPassword(int mediaID, int a, String subjectDN, String password) {
		// The String password becomes bytes in the platform default charset before the byte[]
		// overload checks it.
		return verifyPassword(mediaID, a, subjectDN, password.getBytes());
	}

	/**
	 * The a argument is unused. Success means the signing key opened and parsed as PKCS#8; it is
	 * not compared with the certificate. On 4xx media the key is read as stored, so the password
	 * plays no part there.
	 */
	public int verifyPassword(int mediaID, int a, String subjectDN, byte[] password) {
		File dir = findUserDir(mediaID, subjectDN);
		if (dir == null)
			return fail(-301, "인증서를 찾을 수 없습니다.");
		return readKey(mediaID, new File(dir, "signPri.key"), password) != null ? 0 : fail(-102, "비밀번호가 올바르지 않습니다.");
	}

	/** TransKey-encrypted input: the TransKey cipher is not available to the core. */
	public int verifyPassword(int mediaID, String subjectDN, byte[] random, String transkeyEnc) {
		// Returns -1 in every case and sets the error message; none of the arguments are read.
		return fail(-1, "지원하지 않는 기능입니다.");
	}

	public int changePassword(int mediaID, String subjectDN, String oldPassword, String newPassword) {
		return changePassword(mediaID, subjectDN, oldPassword.getBytes(), newPassword.getBytes());
	}

	/**
	 * Each present key file, the sign key first and then the KM key, is re-encrypted under the new
	 * password with a fresh salt.
	 */
	public int changePassword(int mediaID, String subjectDN, byte[] oldPassword, byte[] newPassword) {
		File dir = findUserDir(mediaID, subjectDN);
		if (dir == null)
			return fail(-301, "인증서를 찾을 수 없습니다.");
		try {
			// Files are handled one at a time. If the KM key does not open after the sign key was
			// rewritten, -102 is returned with the sign key already under the new password.
			for (String name : new String[] { "signPri.key", "kmPri.key" }) {
				File f = new File(dir, name);
				if (!f.exists())
					continue;
				// Decrypts directly rather than through readKey, so the stored key must be
				// SEED-encrypted whatever the media.
				byte[] key = decryptKey(Files.readAllBytes(f.toPath()), oldPassword);
				if (key == null)
					return fail(-102, "비밀번호가 올바르지 않습니다.");
				write(f, encryptKey(key, newPassword));
			}
			return 0;
		} catch (IOException e) {
			return fail(-300, e.toString());
		}
	}

	public int verifyCertOwner(int mediaID, int a, String subjectDN, String password, String vid) {
		// The vid text is passed as the idn bytes of the byte[] overload, converted in the
		// platform default charset.
		return verifyCertOwner(mediaID, a, subjectDN, password.getBytes(), vid.getBytes());
	}

	/** Owner check: VID = h(h(SEQUENCE { idn, R })) with R from the key, compared with the certificate's. */
	public int verifyCertOwner(int mediaID, int a, String subjectDN, byte[] password, byte[] idn) {
		File dir = findUserDir(mediaID, subjectDN);
		if (dir == null)
			return fail(-301, "인증서를 찾을 수 없습니다.");
		// The key must open with the password before any hashing; a wrong password returns -102
		// without the certificate being read.
		byte[] key = readKey(mediaID, new File(dir, "signPri.key"), password);
		if (key == null)
			return fail(-102, "비밀번호가 올바르지 않습니다.");
		try {
			byte[] random = null;
			// All attributes of the decrypted PrivateKeyInfo are scanned; the last one of type
			// VID_RANDOM_OID wins, and its bit string bytes become R.
			for (ASN1Encodable e : PrivateKeyInfo.getInstance(key).getAttributes()) {
				Attribute attr = Attribute.getInstance(e);
				if (attr.getAttrType().getId().equals(VID_RANDOM_OID))
					random = DERBitString.getInstance(attr.getAttrValues().getObjectAt(0)).getBytes();
			}
			X509Certificate cert = readCert(new File(dir, "signCert.der"));
			byte[] san = cert.getExtensionValue("2.5.29.17");
			for (GeneralName name : GeneralNames.getInstance(ASN1OctetString.getInstance(san).getOctets()).getNames()) {
				if (name.getTagNo() != GeneralName.otherName)
					continue;
				ASN1Sequence other = ASN1Sequence.getInstance(name.getName());
				// Without R no entry can match, so the loop falls through to -110.
				if (random == null || !ASN1ObjectIdentifier.getInstance(other.getObjectAt(0)).getId().equals(VID_OID))
					continue;
				// find searches the otherName value for the first OID, used as the hash algorithm,
				// and the first OCTET STRING, used as the stored VID.
				ASN1ObjectIdentifier hashAlg = (ASN1ObjectIdentifier) find(other.getObjectAt(1), ASN1ObjectIdentifier.class);
				ASN1OctetString vid = (ASN1OctetString) find(other.getObjectAt(1), ASN1OctetString.class);
				// Only the SHA-1 OID selects SHA-1; a missing or different algorithm OID uses
				// SHA-256.
				MessageDigest md = MessageDigest.getInstance(
						hashAlg != null && hashAlg.getId().equals("1.3.14.3.2.26") ? "SHA-1" : "SHA-256");
				// The hashed input is the DER of SEQUENCE { PrintableString idn, BIT STRING R }.
				// It is digested twice and compared with MessageDigest.isEqual.
				byte[] in = new DERSequence(new ASN1Encodable[] { new DERPrintableString(new String(idn)),
						new DERBitString(random) }).getEncoded();
				if (vid != null && MessageDigest.isEqual(md.digest(md.digest(in)), vid.getOctets()))
					return 0;
			}
		} catch (Exception e) {
			// Any exception during parsing or hashing returns -1, with the exception text as the
			// error message.
			return fail(-1, e.toString());
		}
		// Reached when no VID entry in the certificate matched.
		return fail(-110, "본인확인에 실패하였습니다.");
	}

	public int deleteCertificateWithSubjectDN(int mediaID, int a, String subjectDN) {
		File dir = findUserDir(mediaID, subjectDN);
		if (dir == null)
			return fail(-301, "인증서를 찾을 수 없습니다.");
		// Deletes each file in the folder, then the folder itself. The result depends only on
		// whether the folder could be removed, which fails while any file remains.
		File[] files = dir.listFiles();
		for (File f : files)
			f.delete();
		return dir.delete() ? 0 : fail(-300, "인증서를 삭제할 수 없습니다.");
	}

	/**
	 * The a, b and c arguments are ignored. A null path leaves its slot empty, and store needs a
	 * parsable sign certificate and a sign key, else -1.
	 */
	public int importCert(int mediaID, String a, String b, String c, String signCertPath, String signKeyPath,
			String kmCertPath, String kmKeyPath) {
		try {
			String[] src = { signCertPath, signKeyPath, kmCertPath, kmKeyPath };
			byte[][] data = new byte[4][];
			for (int i = 0; i < 4; i++)
				data[i] = src[i] == null ? null : Files.readAllBytes(new File(src[i]).toPath());
			// Key files are stored exactly as read, so they must already be in the form the target
			// media expects.
			return store(mediaID, data) == null ? -1 : 0;
		} catch (IOException e) {
			return fail(-1, e.toString());
		}
	}

	public int importCertificateWithDer(int mediaID, String a, String signCertPath, String signKeyPath,
			String kmCertPath, String kmKeyPath, int b) {
		// Delegates to importCert, dropping a and b.
		return importCert(mediaID, null, null, null, signCertPath, signKeyPath, kmCertPath, kmKeyPath);
	}

	/** Chains the certificate up to a root of the CA store (media 1) and checks each validity period. */
	public int verifyCert(int location, int a, String subjectDN, int b) {
		// Both the user and the CA certificates of location are searched. When several share the
		// DN, the last one in sorted folder order is used.
		X509Certificate cert = null;
		List<File> files = certFiles(location, 2);
		files.addAll(certFiles(location, -1));
		for (File f : files) {
			X509Certificate c = readCert(f);
			if (c != null && dn(c.getSubjectX500Principal()).equalsIgnoreCase(subjectDN))
				cert = c;
		}
		if (cert == null)
			return fail(-301, "인증서를 찾을 수 없습니다.");
		try {
			// Each round checks the current certificate's dates and its signature against an
			// issuer from media 1's CA certificates, climbing until a self-signed issuer. Eight
			// rounds without reaching a root reject the chain.
			for (int depth = 0; depth < 8; depth++) {
				cert.checkValidity();
				X509Certificate issuer = null;
				for (File f : certFiles(1, -1)) {
					X509Certificate ca = readCert(f);
					// The issuer is matched by exact subject principal; if several CA certificates
					// share it, the last one found is used.
					if (ca != null && ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
						issuer = ca;
				}
				if (issuer == null)
					return fail(-120, "상위 인증서를 찾을 수 없습니다.");
				cert.verify(issuer.getPublicKey());
				// A self-signed issuer ends the chain, but only after its own signature and
				// validity period pass.
				if (issuer.getSubjectX500Principal().equals(issuer.getIssuerX500Principal())) {
					issuer.verify(issuer.getPublicKey());
					issuer.checkValidity();
					return 0;
				}
				cert = issuer;
			}
		} catch (Exception e) {
			// checkValidity and verify report problems by throwing; each is mapped here to -121
			// with the exception message appended.
			return fail(-121, "인증서 검증에 실패하였습니다. " + e.getMessage());
		}
		return fail(-121, "인증서 검증에 실패하였습니다.");
	}

	/** SHA-1 fingerprint ("aa:bb:..") of the root certificate with this subject. */
	public String verifyRootCaCert(int mediaID, int a, String subjectRDN) {
		// Only self-signed CA certificates (tree 0) of the given media are searched, matched on
		// the RFC 2253 DN case-sensitively, unlike the case-insensitive user lookups.
		for (File f : certFiles(mediaID, 0)) {
			X509Certificate cert = readCert(f);
			if (cert != null && dn(cert.getSubjectX500Principal()).equals(subjectRDN)) {
				try {
					StringBuilder sb = new StringBuilder();
					// Each digest byte becomes two lowercase hex digits, joined by colons; for
					// example, bytes 0x0a and 0xff give "0a:ff".
					for (byte x : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()))
						sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", x));
					return sb.toString();
				} catch (Exception e) {
					// An error returns the exception text in place of a fingerprint, while no
					// match returns an empty string.
					return e.toString();
				}
			}
		}
		return "";
	}

	/** Copies a certificate and its keys to another media, the keys opened with the password. */
	public int saveCert(String subjectDN, byte[] password, int srcMediaID, int dstMediaID) {
		// The four files are read from the source folder; absent KM files stay null, and store
		// skips them.
		File dir = findUserDir(srcMediaID, subjectDN);
		if (dir == null)
			return fail(-301, "인증서를 찾을 수 없습니다.");
		try {
			String[] names = { "signCert.der", "signPri.key", "kmCert.der", "kmPri.key" };
			byte[][] data = new byte[4][];
			for (int i = 0; i < 4; i++) {
				File f = new File(dir, names[i]);
				if (!f.exists())
					continue;
				// Even slots are certificates, copied byte for byte; odd slots are keys, opened
				// through readKey with the password.
				data[i] = i % 2 == 0 ? Files.readAllBytes(f.toPath()) : readKey(srcMediaID, f, password);
				if (data[i] == null)
					return fail(-102, "비밀번호가 올바르지 않습니다.");
				// Keys going to a 4xx media stay plain, as readKey there expects. Other targets
				// get the key re-encrypted with the same password and a new salt.
				if (i % 2 == 1 && dstMediaID / 100 != 4)
					data[i] = encryptKey(data[i], password);
			}
			// store writes under the destination's root in the issuer's O= folder, overwriting any
			// copy already there.
			return store(dstMediaID, data) == null ? -1 : 0;
		} catch (IOException e) {
			return fail(-300, e.toString());
		}
	}

	/** A file of the certificate's folder (found by subject DN or by a path in it); empty if absent. */
	public byte[] getRawFile(int mediaID, String dnOrPath, String name) {
		// The DN lookup comes first. If nothing matches, dnOrPath is taken as a file, whose parent
		// folder is used, or else as a folder.
		File dir = findUserDir(mediaID, dnOrPath);
		if (dir == null && dnOrPath != null)
			dir = new File(dnOrPath).isFile() ? new File(dnOrPath).getParentFile() : new File(dnOrPath);
		try {
			return Files.readAllBytes(new File(dir, name).toPath());
		} catch (Exception e) {
			// Any read failure gives an empty array rather than null.
			return new byte[0];
		}
	}

	// ---- store

	/** tree 2 user certificates, 0 self-signed CA certificates, 1 other CA certificates, -1 all CA certificates. */
	static List<File> certFiles(int mediaID, int tree) {
		List<File> list = new ArrayList<File>();
		// Each child of NPKI is treated as a CA folder; a missing NPKI folder yields an empty
		// list.
		File[] cas = new File(mediaRoot(mediaID), "NPKI").listFiles();
		if (cas == null)
			return list;
		// Sorting makes the order stable across calls, which decides the winner in lookups that
		// keep the first or last match.
		Arrays.sort(cas);
		for (File ca : cas) {
			if (tree != 2) {
				File f = new File(ca, "signCert.der");
				X509Certificate cert = f.exists() ? readCert(f) : null;
				// The comparison (tree == 0) == self-signed keeps self-signed certificates for
				// tree 0 and the others for tree 1, while -1 keeps both. Any other value apart
				// from 2 behaves like 1.
				if (cert != null && (tree == -1 || (tree == 0) == cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())))
					list.add(f);
				continue;
			}
			File[] users = new File(ca, "USER").listFiles();
			if (users == null)
				continue;
			Arrays.sort(users);
			// User certificates are listed without being parsed; callers skip the ones readCert
			// cannot parse.
			for (File u : users)
				if (new File(u, "signCert.der").exists())
					list.add(new File(u, "signCert.der"));
		}
		return list;
	}

	/** The user certificate with this subject. */
	static X509Certificate findCert(int mediaID, String subjectDN) throws IOException {
		// A missing folder becomes an IOException, but a folder whose signCert.der does not parse
		// gives null.
		File dir = findUserDir(mediaID, subjectDN);
		if (dir == null)
			throw new IOException("no certificate " + subjectDN);
		return readCert(new File(dir, "signCert.der"));
	}

	/** The certificate's signing key, opened with the password. */
	static PrivateKey privateKey(int mediaID, String subjectDN, byte[] password) throws Exception {
		File dir = findUserDir(mediaID, subjectDN);
		byte[] key = dir == null ? null : readKey(mediaID, new File(dir, "signPri.key"), password);
		if (key == null)
			throw new IOException("wrong password");
		// The decrypted PKCS#8 bytes are read as an RSA key, using the provider from XSFileTask.
		return KeyFactory.getInstance("RSA", XSFileTask.BC).generatePrivate(new PKCS8EncodedKeySpec(key));
	}

	static File findUserDir(int mediaID, String subjectDN) {
		// The first user certificate in sorted order whose subject matches, ignoring case, decides
		// the folder returned.
		for (File f : certFiles(mediaID, 2)) {
			X509Certificate cert = readCert(f);
			if (cert != null && dn(cert.getSubjectX500Principal()).equalsIgnoreCase(subjectDN))
				return f.getParentFile();
		}
		return null;
	}

	/** Writes certificate, key and optional KM pair into the media's NPKI folder of the issuer's O=. */
	static File store(int mediaID, byte[][] data) throws IOException {
		// data holds the sign certificate, sign key, KM certificate and KM key in that order; only
		// the first two are required.
		X509Certificate cert = readCert(data[0]);
		if (cert == null || data[1] == null)
			return null;
		String ca = "NPKI";
		// The CA folder is the issuer's O= value; with several, the last wins, and with none the
		// folder is named NPKI. For example, "CN=X,O=Example,C=KR" gives "Example".
		for (String rdn : dn(cert.getIssuerX500Principal()).split(","))
			if (rdn.toLowerCase().startsWith("o="))
				ca = rdn.substring(2);
		// Both name parts pass through safeName, so a '/' in a DN does not add folder levels.
		File dir = new File(mediaRoot(mediaID), "NPKI/" + safeName(ca) + "/USER/" + safeName(dn(cert.getSubjectX500Principal())));
		// The result of mkdirs is not checked; a failure surfaces as an IOException from write.
		dir.mkdirs();
		String[] names = { "signCert.der", "signPri.key", "kmCert.der", "kmPri.key" };
		// Existing files with the same names are overwritten.
		for (int i = 0; i < 4; i++)
			if (data[i] != null)
				write(new File(dir, names[i]), data[i]);
		return dir;
	}

	/** A single folder name: separators replaced, "." and ".." not kept as such. */
	private static String safeName(String s) {
		// For example, "CN=a/b" becomes "CN=a_b" and ".." becomes "__".
		s = s.replace('/', '_');
		return s.equals(".") || s.equals("..") ? s.replace('.', '_') : s;
	}

	/** The plain PKCS#8 key: the software token (401) keeps keys unencrypted, other media SEED-encrypted. */
	static byte[] readKey(int mediaID, File keyFile, byte[] password) {
		try {
			byte[] data = Files.readAllBytes(keyFile.toPath());
			// Returns null both for an unreadable file and, through decryptKey, for a wrong
			// password.
			return mediaID / 100 == 4 ? data : decryptKey(data, password);
		} catch (IOException e) {
			return null;
		}
	}

	static String dn(X500Principal p) {
		// RFC 2253 form, the string used for every DN comparison and folder name here.
		return p.getName(X500Principal.RFC2253);
	}

	static X509Certificate readCert(File f) {
		try {
			return readCert(Files.readAllBytes(f.toPath()));
		} catch (IOException e) {
			return null;
		}
	}

	static X509Certificate readCert(byte[] der) {
		try {
			// Any parse failure, including null or empty input, gives null so that callers can
			// skip the file.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the file's contents; the stream is closed even when the write fails.
	 */
	static void write(File f, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Records the message as XCoreUtil's error text and passes the code through, so callers can
	 * return fail(...) directly.
	 */
	private static int fail(int code, String msg) {
		XCoreUtil.setError(msg);
		return code;
	}

	/**
	 * Depth-first search for the first element of the given type, unwrapping tagged objects and
	 * descending into sequences; no other container types are searched.
	 */
	private static Object find(ASN1Encodable e, Class<?> type) {
		if (type.isInstance(e))
			return e;
		if (e instanceof ASN1TaggedObject)
			return find(((ASN1TaggedObject) e).getBaseObject(), type);
		if (e instanceof ASN1Sequence)
			for (ASN1Encodable x : (ASN1Sequence) e) {
				Object o = find(x, type);
				if (o != null)
					return o;
			}
		return null;
	}

	// ---- SEED-encrypted PKCS#8 (pbeWithSHA1AndSEED-CBC)

	/** The plain PrivateKeyInfo, or null when the password does not open the key. */
	static byte[] decryptKey(byte[] encKey, byte[] password) {
		try {
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(encKey);
			// The parameters are SEQUENCE { salt OCTET STRING, iteration count INTEGER }, as
			// encryptKey writes them.
			ASN1Sequence p = ASN1Sequence.getInstance(info.getEncryptionAlgorithm().getParameters());
			byte[] plain = seed(false, password, ASN1OctetString.getInstance(p.getObjectAt(0)).getOctets(),
					ASN1Integer.getInstance(p.getObjectAt(1)).intValueExact(), info.getEncryptedData());
			// Parsing the result serves as the password check: a wrong password gives a padding
			// error or bytes that fail to parse, and both return null.
			PrivateKeyInfo.getInstance(plain).parsePrivateKey();
			return plain;
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] encryptKey(byte[] plainKey, byte[] password) throws IOException {
		// A fresh 8-byte salt is drawn on each call, so encrypting the same key twice gives
		// different output.
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		try {
			AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SEED_PBE_OID),
					new DERSequence(new ASN1Encodable[] { new DEROctetString(salt), new ASN1Integer(2048) }));
			return new EncryptedPrivateKeyInfo(alg, seed(true, password, salt, 2048, plainKey)).getEncoded();
		} catch (IOException e) {
			// IOExceptions pass through unchanged, and any other failure is wrapped, so callers
			// handle a single exception type.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static byte[] seed(boolean encrypt, byte[] password, byte[] salt, int iterations, byte[] data) throws Exception {
		// dk = SHA-1(password || salt), rehashed until there are iterations hashes in total, so
		// 2048 means 2047 extra digests. The SEED key is dk's first 16 bytes, and the IV is the
		// first 16 bytes of SHA-1 over dk's last 4 bytes.
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(password);
		byte[] dk = sha.digest(salt);
		for (int i = 1; i < iterations; i++)
			dk = sha.digest(dk);
		byte[] iv = Arrays.copyOf(sha.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
		// CBC mode with PaddedBufferedBlockCipher's default PKCS#7 padding.
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		c.init(encrypt, new ParametersWithIV(new KeyParameter(Arrays.copyOf(dk, 16)), iv));
		// getOutputSize is only an upper bound, so the real length n trims the result; this
		// matters when decryption strips the padding.
		byte[] out = new byte[c.getOutputSize(data.length)];
		int n = c.processBytes(data, 0, data.length, out, 0);
		n += c.doFinal(out, n);
		return Arrays.copyOf(out, n);
	}
}
