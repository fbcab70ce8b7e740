/*
 * Stand-in for the KFTC mobile token library's TokenControl (kr.or.kftc.mobiletoken_lib; served by
 * no registry), which sends commands to an NFC IC card over IsoDep. The card is a device, so this
 * one plays the card in memory, one card per tag id: PIN "123456" with 3 tries (a right PIN
 * restores them), and numbered slots, each with an RSA key, a certificate and the VID random R.
 * It answers the REQUEST_ACTION commands ICCardMgr sends. Every answer has RESULT_CODE ("0000" ok);
 * errors add ERROR_MESSAGE, a wrong PIN ("63Cn", blocked "6983") also RETRY_COUNT; all commands
 * but VERIFY_PIN need the PIN verified on this connection ("6982"). GENERATE_SIGNATURE signs with
 * PKCS#1 v1.5: TO_BE_SIGNED_DATA as long as KEY_LENGTH is a ready hash (20 bytes SHA-1, else
 * SHA-256), other data is hashed with SHA-256 first.
 */
package kr.or.kftc.mobiletoken_lib.device_control;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.BigIntegers;

import android.nfc.tech.IsoDep;
import android.os.Bundle;

public class TokenControl {
	static final byte[] PIN = "123456".getBytes();
	static final Map<String, Card> cards = new HashMap<String, Card>();

	static class Card {
		int retries = 3;
		List<Slot> slots = new ArrayList<Slot>();
	}

	static class Slot {
		BigInteger[] crt;
		PrivateKey key;
		byte[] cert, r;
		byte type;
	}

	private final Card mCard;
	private boolean mVerified;

	public TokenControl(IsoDep isoDep) {
		String id = new BigInteger(1, isoDep.getTag().getId()).toString(16);
		synchronized (cards) {
			Card card = cards.get(id);
			if (card == null)
				cards.put(id, card = new Card());
			mCard = card;
		}
	}

	public boolean Connect() {
		return true;
	}

	public void Disconnect() {
		mVerified = false;
	}

	public void Transmit(Bundle args, Bundle out) {
		out.clear();
		String action = args.getString("REQUEST_ACTION");
		synchronized (mCard) {
			try {
				if ("VERIFY_PIN".equals(action)) {
					mVerified = mCard.retries > 0 && Arrays.equals(PIN, args.getByteArray("PIN"));
					if (!mVerified) {
						mCard.retries = Math.max(0, mCard.retries - 1);
						out.putInt("RETRY_COUNT", mCard.retries);
						error(out, mCard.retries > 0 ? "63C" + mCard.retries : "6983", "wrong PIN");
						return;
					}
					mCard.retries = 3;
				} else if (!mVerified) {
					error(out, "6982", "PIN not verified");
					return;
				} else if ("STORE_PRIVATE_KEY".equals(action)) {
					Slot s = new Slot();
					s.crt = new BigInteger[] { big(args, "CRT_PRIME1"), big(args, "CRT_PRIME2"), big(args, "CRT_EXPONENT1"),
							big(args, "CRT_EXPONENT2"), big(args, "CRT_COEFFICIENT") };
					mCard.slots.add(s);
					out.putInt("KEY_INDEX", mCard.slots.size() - 1);
				} else if ("STORE_PUBLIC_KEY".equals(action)) {
					Slot s = mCard.slots.get(args.getInt("KEY_INDEX"));
					BigInteger p = s.crt[0], q = s.crt[1], e = big(args, "PUBLIC_EXPONENT");
					BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
					s.key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(p.multiply(q), e, d, p, q, s.crt[2], s.crt[3], s.crt[4]));
				} else if ("GENERATE_KEY_PAIR".equals(action)) {
					KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
					g.initialize(args.getByte("KEY_TYPE_LENGTH") == 18 ? 2048 : 1024);
					KeyPair kp = g.generateKeyPair();
					Slot s = new Slot();
					s.key = kp.getPrivate();
					mCard.slots.add(s);
					RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
					out.putByteArray("MODULUS", BigIntegers.asUnsignedByteArray(pub.getModulus()));
					out.putByteArray("EXPONENT", BigIntegers.asUnsignedByteArray(pub.getPublicExponent()));
					out.putInt("KEY_INDEX", mCard.slots.size() - 1);
				} else if ("GENERATE_SIGNATURE".equals(action)) {
					Slot s = mCard.slots.get(args.getInt("CERTIFICATE_INDEX"));
					byte[] data = args.getByteArray("TO_BE_SIGNED_DATA");
					byte[] hash = data.length == args.getByte("KEY_LENGTH") ? data : MessageDigest.getInstance("SHA-256").digest(data);
					AlgorithmIdentifier alg = new AlgorithmIdentifier(hash.length == 20 ? OIWObjectIdentifiers.idSHA1 : NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
					Signature sig = Signature.getInstance("NONEwithRSA");
					sig.initSign(s.key);
					sig.update(new DigestInfo(alg, hash).getEncoded());
					out.putByteArray("SIGNATURE", sig.sign());
				} else if ("PUSH_CERTIFICATE".equals(action)) {
					Slot s = mCard.slots.get(args.getInt("CERTIFICATE_INDEX"));
					s.cert = Arrays.copyOf(args.getByteArray("CERTIFICATE"), args.getInt("CERTIFICATE_LENGTH"));
					s.type = args.getByte("CERTIFICATE_TYPE");
				} else if ("PUT_CERTIFICATE_R".equals(action)) {
					mCard.slots.get(args.getInt("CERTIFICATE_INDEX")).r = args.getByteArray("CERTIFICATE_R");
				} else if ("GET_CERTIFICATE".equals(action)) {
					byte[] cert = mCard.slots.get(args.getInt("CERTIFICATE_INDEX")).cert;
					if (cert == null) {
						error(out, "6A88", "no certificate");
						return;
					}
					out.putByteArray("CERTIFICATE", cert);
				} else {
					error(out, "6D00", "unknown command " + action);
					return;
				}
				out.putString("RESULT_CODE", "0000");
			} catch (Exception e) {
				error(out, "6F00", e.toString());
			}
		}
	}

	private static BigInteger big(Bundle args, String key) {
		return new BigInteger(1, args.getByteArray(key));
	}

	private static void error(Bundle out, String code, String message) {
		out.putString("RESULT_CODE", code);
		out.putString("ERROR_MESSAGE", message);
	}
}
