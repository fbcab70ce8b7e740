/*
 * Exercises the keypad cipher and its helpers under Robolectric. A session key encrypts keystroke
 * blocks that a second instance, given only that key, decrypts back, and key generation still
 * fills the key when the module's generator returns null. The MAC-prefixed decrypt calls accept a
 * matching HMAC and refuse an altered one, PBKDF2 is checked against a fixed vector, and building
 * the keypad view in a plain activity ends in a NullPointerException. The module test swaps a
 * private singleton field by reflection and restores it, with the global flag, in finally.
 */
package com.quarira.transkey;

import static org.junit.Assert.*;

import android.app.Activity;

import com.quarira.transkey.cmvp.CMVP_Wrapper;
import com.quarira.transkey.cmvp.TransKeyCMVP;
import com.quarira.transkey.crypto.Pbkdf2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransKeyTest {

	@Test
	public void sessionKeyEncryptsTypedKeyStreamAndDecryptsItBack() {
		TransKeyCipher cipher = new TransKeyCipher();
		// The sender needs a generated key before encryptData, and the receiver below is given
		// only that key, so a successful round trip shows no other sender state is needed to
		// decrypt.
		cipher.generateSecureKey();
		// one SEED block per keystroke, {type+1, idx+1, 0...} as handleCharacter builds it
		int[][] typed = { { 5, 1 }, { 5, 2 }, { 6, 37 }, { 7, 3 } };
		// Four keystrokes make 64 bytes, and each 16-byte slot holds the two bytes of its pair
		// followed by fourteen zeros.
		byte[] plain = new byte[typed.length * 16];
		byte[] stream = new byte[typed.length * 16];
		for (int i = 0; i < typed.length; i++) {
			plain[i * 16] = (byte) typed[i][0];
			plain[i * 16 + 1] = (byte) typed[i][1];
			// Each block is encrypted on its own with length 16, so the receiver has to split the
			// stream at the same 16-byte boundaries to decrypt it.
			byte[] c = cipher.encryptData(Arrays.copyOfRange(plain, i * 16, i * 16 + 16), 16);
			System.arraycopy(c, 0, stream, i * 16, 16);
		}
		// This rules out a cipher that returns its input unchanged, which would still pass the
		// round trip below.
		assertFalse(Arrays.equals(plain, stream));

		TransKeyCipher receiver = new TransKeyCipher();
		receiver.setSecureKey(cipher.getSecureKey());
		byte[] back = new byte[stream.length];
		for (int i = 0; i < typed.length; i++) {
			System.arraycopy(receiver.decryptData(Arrays.copyOfRange(stream, i * 16, i * 16 + 16), 16), 0, back, i * 16, 16);
		}
		assertArrayEquals(plain, back);
	}

	@Test
	public void moduleFallbackGivesAFullyRandomSessionKey() throws Exception {
		// the external module is selected and its key generator returns nothing
		java.lang.reflect.Field field = CMVP_Wrapper.class.getDeclaredField("module");
		field.setAccessible(true);
		Object module = field.get(CMVP_Wrapper.getInstance());
		// The flag and the old module are saved so that finally puts both back even when the
		// assertion fails, and the swap does not carry over into other tests in the same JVM.
		int useModule = Global.useModule;
		field.set(CMVP_Wrapper.getInstance(), new TransKeyCMVP() {
			@Override
			public byte[] GenerateSeedKey() {
				return null;
			}
		});
		Global.useModule = 1;
		try {
			TransKeyCipher cipher = new TransKeyCipher();
			cipher.generateSecureKey();
			// A key made only of 0x00 and 0x80 bytes fails this check, and a single byte of any
			// other value is enough to pass.
			boolean full = false;
			for (byte b : cipher.getSecureKey())
				full |= b != 0 && b != (byte) 0x80;
			assertTrue(full);
		} finally {
			Global.useModule = useModule;
			field.set(CMVP_Wrapper.getInstance(), module);
		}
	}

	@Test
	public void macCheckedDecryptAcceptsTheViewsHmacAndRejectsAnother() {
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++)
			key[i] = (byte) (5 + i * 17); // no byte below 0x10 in the hex below (asHexString's "0" is hidden)
		TransKeyCipher cipher = new TransKeyCipher();
		cipher.setSecureKey(key);
		byte[] pad = new byte[16]; // a padding block as setIntentData writes it: {0, 0, random...}
		for (int i = 2; i < 16; i++)
			pad[i] = (byte) (0x20 + i);
		String body = TransKeyCipher.asHexString(cipher.encryptData(pad, 16));
		// as TransKeyView.setIntentData writes it
		String mac = TransKeyCipher.asHexString(CryptoUtil.hmac(body.toLowerCase(), key, 16));
		byte[] out = new byte[16];
		// The plain variant and the padding variant must both accept the same MAC-plus-body
		// string.
		assertTrue(cipher.getDecryptCipherDataEx(mac + body, out));
		assertTrue(cipher.getDecryptCipherDataExWithPadding(mac + body, out));
		// Only the first hex digit of the MAC changes ('f' becomes 'e', and any other digit
		// becomes 'f'), so the body is untouched and the refusal can only come from the MAC check.
		String badMac = (mac.charAt(0) == 'f' ? "e" : "f") + mac.substring(1);
		assertFalse(cipher.getDecryptCipherDataEx(badMac + body, out));
	}

	@Test
	public void pbkdf2DerivesWithTheCallersAlgorithm() throws Exception {
		// RFC 6070, 2 iterations
		byte[] dk = Pbkdf2.derive("HmacSHA1", "password".getBytes(), "salt".getBytes(), 2, 20);
		assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", java.util.HexFormat.of().formatHex(dk));
	}

	@Test
	public void transKeyViewStopsAtTheHiddenInflaterName() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TransKeyCipher cipher = new TransKeyCipher();
		cipher.generateSecureKey();
		try {
			// The constructor is expected to throw, and fail() covers the case where it returns a
			// view instead.
			new TransKeyView(activity, cipher, 4, 0, "t", 13, 0, 0, false, false, false, "", "", "");
			fail();
		} catch (Exception e) {
			// getSystemService(PrefStrings.decode("")) gives no LayoutInflater: inflate at TransKeyView.init
			assertTrue(e instanceof NullPointerException);
			assertEquals(200, e.getStackTrace()[0].getLineNumber()); // addView(vi.inflate(idTk, null))
			assertEquals(TransKeyView.class.getName(), e.getStackTrace()[0].getClassName());
		}
	}
}
