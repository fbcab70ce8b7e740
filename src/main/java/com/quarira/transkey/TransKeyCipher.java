/*
 * Decodes keypad input that arrives as hex text made of 16-byte SEED blocks, and turns it into
 * characters or bytes. Each decrypted block picks a code from one of the KeypadView key-code
 * tables, and DEC_WORD turns that code into the value. Blocks are decrypted by the local
 * SeedCrypto when Global.useModule is 0 and by CMVP_Wrapper when it is 1, in both cases with
 * config.secureKey. The Ex methods first check a 40-hex-digit MAC prefix, and the PBKDF2 methods
 * encrypt the decoded bytes again, staging them in the static plainTextBuf. A key must be set
 * through the Serializable constructor, setSecureKey or generateSecureKey before decrypting with
 * the local cipher, because the other constructors leave cipher null.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;

import com.quarira.transkey.cmvp.CMVP_Wrapper;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

@SuppressLint("NewApi")
public class TransKeyCipher {

	public static final String ALGORITHM_NAME = "SEED";

	private static byte[] bytes = {  };
	/**
	 * Static, so every instance shares it. The PBKDF2 methods zero it before and after use. Its
	 * 256 slots cap them at 256 blocks: a later write throws inside the try, and the method
	 * returns null.
	 */
	static byte[] plainTextBuf = new byte[256];

	/**
	 * Every path reads the key from config.secureKey. Change the key only through setSecureKey or
	 * generateSecureKey, which also rebuild cipher.
	 */
	CipherConfig config;
	/**
	 * Null after the no-argument and String constructors until a key is set.
	 */
	SeedCrypto cipher;

	/**
	 * Returns "" when the input is null, shorter than 32 hex digits or not a multiple of 32, and
	 * also when any block fails, so it never returns a partial string. Each 32 digits give one
	 * character; for example 96 digits give three blocks and at most three characters. A table
	 * number outside 4 to 9 yields code 0, which DEC_WORD keeps as 0, so character 0 is appended
	 * and decoding continues.
	 */
	public String getDecryptCipherDataOld(String cipherText)
	{
		String result = "";
		if ((cipherText == null) || (cipherText.length() < 32) || (cipherText.length() % 32 != 0)) {
			return result;
		}
		
		byte[] cipherBytes = toByteArray(cipherText);
		byte[] block = new byte[16];
		// Number of blocks, each 32 hex digits or 16 bytes.
		int i = cipherText.length() / 32;
		int j = 0;
		while (j < i)
		{
			int k=j;
	
			try {
				System.arraycopy(cipherBytes, k * 16, block, 0, 16);
				byte[] plainBlock = new byte[16];
				if (Global.useModule == 0) {
					this.cipher.decrypt(bytes, block, 16, plainBlock);
				} else if (Global.useModule == 1) {
					// The wrapper returns its own array, which replaces the empty plainBlock.
					plainBlock =  CMVP_Wrapper.getInstance().decryptData(block, 16, this.config.secureKey);
				}
				
				// first byte selects the key table, second byte the key within it
				int group = plainBlock[0] - 1;
				int index = plainBlock[1] - 1;
				
				int c;
				switch(group) {
					case 4: c = KeypadView.numberKeyCodes[index]; break;
					case 5: c = KeypadView.textKeyCodes[index]; break;
					case 6: c = KeypadView.symbolKeyCodes[index]; break;
					case 7: c = KeypadView.punctKeyCodes[index]; break;
					case 8: c = KeypadView.extraKeyCodes[index]; break;
					case 9: c = KeypadView.specialKeyCodes[index]; break;
					default: c = 0x0000;
				}

				// The cast to char keeps all 16 bits of the decoded word.
				char ch = (char)DEC_WORD(c);
				result = result + ch;
			} catch(Exception ex) {
				// Also catches an index outside a key table and a null cipher.
				return "";
			}
			j++;
		}
		return result;
	}

	/**
	 * Long.toString gives lowercase base-16 digits with no leading zero, so bytes below 16 get an
	 * extra prefix from Utils.decode first. In this class it renders MACs, which are then compared
	 * case-insensitively.
	 */
	public static String asHexString(byte[] data)
	{
		StringBuffer buffer = new StringBuffer(data.length * 2);
		int i = 0;
		while (i < data.length)
		{
			if ((data[i] & 0xFF) < 16) {
				buffer.append(Utils.decode(""));
			}
			String digits = Long.toString(data[i] & 0xFF, 16);
			buffer.append(digits);
			i++;
		}
		return buffer.toString();
	}

	/**
	 * Under useModule 0 the result is a fresh 16-byte array; under 1 it is whatever the wrapper
	 * returns.
	 */
	public byte[] encryptData(byte[] input, int length) throws NullPointerException {
		byte[] output = new byte[16];
		if (Global.useModule == 0) {
			this.cipher.encrypt(bytes, input, length, output);
		} else if (Global.useModule == 1) {
			output = CMVP_Wrapper.getInstance().encryptData(input, length, this.config.secureKey);
		}
		return output;
	}

	/**
	 * Expects an even number of hex digits; an odd length throws at charAt(j + 1). A non-hex
	 * character makes Character.digit return -1, and that value is added into the byte. For
	 * example, "1f" gives (1 << 4) + 15 = 31.
	 */
	public static byte[] toByteArray(String hex) {
		int i = hex.length();
		byte[] result = new byte[i / 2];
		int j = 0;
		while (j < i) {
			int k = j / 2;
			byte m = (byte)((Character.digit(hex.charAt(j), 16) << 4) + Character.digit(hex.charAt(j + 1), 16));
			result[k] = m;
			j += 2;
		}
		return result;
	}

	/**
	 * Throws unless given a CipherConfig. The instance itself is kept, not a copy, so
	 * generateSecureKey later writes into the caller's object.
	 */
	public TransKeyCipher(Serializable serializable) throws Exception
	{
		if ((serializable instanceof CipherConfig) == false) {
			throw new Exception(Utils.decode(""));
		}
		this.config = ((CipherConfig)serializable);
		this.cipher = new SeedCrypto();
		this.cipher.setKey(this.config.secureKey);
	}

	/**
	 * Returns null for a bad length, for any failure, or for a block whose first two bytes are
	 * both zero (table and index -1). Otherwise it makes one byte per block, pads the bytes with
	 * zeros to a multiple of 16, encrypts them again under the same key and returns lowercase hex.
	 * For example, 5 blocks (160 digits) give 16 bytes, which is 32 hex digits.
	 */
	public String getPBKDF2DataEncryptCipherData(String cipherText)
	{
		String str = null;
		if ((cipherText == null) || (cipherText.length() < 32) || (cipherText.length() % 32 != 0)) {
			return str;
		}

		Arrays.fill(plainTextBuf, (byte)0);

		byte[] cipherBytes = toByteArray(cipherText);
		byte[] block = new byte[16];
		int i = cipherText.length() / 32;
		int j = 0;
		while (j < i)
		{
			int k = j;
			try {
				System.arraycopy(cipherBytes, k * 16, block, 0, 16);
				byte[] plainBlock = new byte[16];
				if (Global.useModule == 0) {
					this.cipher.decrypt(bytes, block, 16, plainBlock);
				} else if (Global.useModule == 1) {
					plainBlock = CMVP_Wrapper.getInstance().decryptData(block, 16, this.config.secureKey);
				}

				int group = plainBlock[0] - 1;
				int index = plainBlock[1] - 1;

				if ((group == -1) && (index == -1))
					return str;

				int c;
				switch(group) {
					case 4: c = KeypadView.numberKeyCodes[index]; break;
					case 5: c = KeypadView.textKeyCodes[index]; break;
					case 6: c = KeypadView.symbolKeyCodes[index]; break;
					case 7: c = KeypadView.punctKeyCodes[index]; break;
					case 8: c = KeypadView.extraKeyCodes[index]; break;
					case 9: c = KeypadView.specialKeyCodes[index]; break;
					default: c = 0x0000;
				}

				// The byte cast keeps only the low 8 bits of the 16-bit word.
				plainTextBuf[j] = (byte)DEC_WORD(c);

				plainBlock[0] = (0);
				plainBlock[1] = (0);
			} catch(Exception ex) {
				return str;
			}
			j++;
		}
		// round up to a whole number of 16-byte blocks
		int k = i % 16;
		if (k != 0)
		{
			// For example, i = 17 gives 17 / 16 * 16 + 16 = 32, and i = 16 stays 16. The bytes
			// past i are zero because of the earlier fill.
			k = i / 16 * 16 + 16;
		} else {
			k = i;
		}

		byte[] arr = new byte[k];

		// This step always uses the local SeedCrypto, whatever Global.useModule is. It sits
		// outside the try, so a null cipher throws to the caller here.
		cipher.setKey(getSecureKey());
		cipher.encryptBlocks(bytes, Arrays.copyOfRange(plainTextBuf, 0, k), k, arr);

		Arrays.fill(plainTextBuf, (byte)0);

		return toHexString(arr);
	}

	/**
	 * Puts a fresh 16-byte key in config and rebuilds cipher, so data encrypted under the previous
	 * key no longer decrypts here. Under useModule 0 the key is generateSeed(16) from the
	 * SecureRandom algorithm named by CryptoUtil.decode, or from the default SecureRandom if that
	 * algorithm is missing. Under useModule 1 it comes from the wrapper, or from 16
	 * getRandomIntData(256) calls if that throws NullPointerException.
	 */
	public void generateSecureKey() {
		this.config.secureKey = new byte[16];
		if (Global.useModule == 0) {
			try {
				SecureRandom random = SecureRandom.getInstance(CryptoUtil.decode(""));
				byte[] seed = new byte[16];
				random.nextBytes(seed);
				seed = random.generateSeed(16);
				System.arraycopy(seed, 0, this.config.secureKey, 0, 16);
			} catch (NoSuchAlgorithmException e) {
				new SecureRandom().nextBytes(this.config.secureKey);
			}
		} else if (Global.useModule == 1) {
			try {
				byte[] generatedKey = CMVP_Wrapper.getInstance().GenerateSecureKey();
				// Only NullPointerException is caught, so a returned array shorter than 16 throws
				// ArrayIndexOutOfBoundsException to the caller.
				System.arraycopy(generatedKey, 0, this.config.secureKey, 0, 16);
			} catch (NullPointerException e) {
				for (int i = 0; i < 16; i++) {
					this.config.secureKey[i] = (byte)CMVP_Wrapper.getInstance().getRandomIntData(256);
				}
			}
		}

		this.cipher = new SeedCrypto();
		this.cipher.setKey(this.config.secureKey);
	}

	/**
	 * Sets the algorithm name only; cipher stays null until a key is set.
	 */
	public TransKeyCipher() {
		this.config = new CipherConfig();
		this.config.algorithm = ALGORITHM_NAME;
	}

	/**
	 * Stores the given array reference as it is and does not check its length.
	 */
	public void setSecureKey(byte[] secureKey)
	{
		this.config.secureKey = secureKey;
		this.cipher = new SeedCrypto();
		this.cipher.setKey(this.config.secureKey);
	}

	public TransKeyCipher(String algorithm) {
		this.config = new CipherConfig();
		this.config.algorithm = algorithm;
	}

	public byte[] getSecureKey() {
		return this.config.secureKey;
	}

	/**
	 * At least 72 digits with length % 32 == 8 means a 40-digit MAC followed by whole 32-digit
	 * blocks; for example 104 = 40 + 64 gives two blocks. A wrong MAC returns null. A block whose
	 * two selector bytes are zero stops decoding, and only the j bytes already decoded are padded
	 * and encrypted. For example, three blocks with the marker third give j = 2 and k = 16.
	 */
	public String getPBKDF2DataEncryptCipherDataExWithPadding(String cipherText)
	{
		String str = null;
		if ((cipherText == null) || (cipherText.length() < 72) || (cipherText.length() % 32 != 8)) {
			return str;
		}

		String expectedMac = cipherText.substring(0, 40);
		String body = cipherText.substring(40);

		// The MAC covers the body hex in lowercase, under the current key.
		byte[] mac = CryptoUtil.computeMac(body.toLowerCase(), this.config.secureKey, 16);
		if (!asHexString(mac).equalsIgnoreCase(expectedMac)) {
			return str;
		}

		Arrays.fill(plainTextBuf, (byte)0);

		byte[] cipherBytes = toByteArray(body);
		byte[] block = new byte[16];
		int i = body.length() / 32;
		int j = 0;
		while (j < i)
		{
			try {
				System.arraycopy(cipherBytes, j * 16, block, 0, 16);
				byte[] plainBlock = new byte[16];
				if (Global.useModule == 0) {
					this.cipher.decrypt(bytes, block, 16, plainBlock);
				} else if (Global.useModule == 1) {
					plainBlock = CMVP_Wrapper.getInstance().decryptData(block, 16, this.config.secureKey);
				}

				int group = plainBlock[0] - 1;
				int index = plainBlock[1] - 1;

				// an empty block marks the end of the input
				if ((group == -1) && (index == -1))
					break;

				int c;
				switch(group) {
					case 4: c = KeypadView.numberKeyCodes[index]; break;
					case 5: c = KeypadView.textKeyCodes[index]; break;
					case 6: c = KeypadView.symbolKeyCodes[index]; break;
					case 7: c = KeypadView.punctKeyCodes[index]; break;
					case 8: c = KeypadView.extraKeyCodes[index]; break;
					case 9: c = KeypadView.specialKeyCodes[index]; break;
					default: c = 0x0000;
				}

				plainTextBuf[j] = (byte)DEC_WORD(c);

				plainBlock[0] = (0);
				plainBlock[1] = (0);
			} catch(Exception ex) {
				return str;
			}
			j++;
		}
		// Rounds from j, the bytes actually decoded, not from the block count.
		int k = j % 16;
		k = k != 0 ? j / 16 * 16 + 16 : j;

		byte[] arr = new byte[k];

		cipher.setKey(getSecureKey());
		cipher.encryptBlocks(bytes, Arrays.copyOfRange(plainTextBuf, 0, k), k, arr);

		Arrays.fill(plainTextBuf, (byte)0);

		return toHexString(arr);
	}

	/**
	 * Same MAC check as the padding variant, but a zero-selector block returns null, and rounding
	 * uses the full block count i.
	 */
	public String getPBKDF2DataEncryptCipherDataEx(String cipherText)
	{
		String str = null;
		if ((cipherText == null) || (cipherText.length() < 72) || (cipherText.length() % 32 != 8)) {
			return str;
		}

		String expectedMac = cipherText.substring(0, 40);
		String body = cipherText.substring(40);

		byte[] mac = CryptoUtil.computeMac(body.toLowerCase(), this.config.secureKey, 16);
		if (!asHexString(mac).equalsIgnoreCase(expectedMac)) {
			return str;
		}

		Arrays.fill(plainTextBuf, (byte)0);

		byte[] cipherBytes = toByteArray(body);
		byte[] block = new byte[16];
		int i = body.length() / 32;
		int j = 0;
		while (j < i)
		{
			int k = j;
			try {
				System.arraycopy(cipherBytes, k * 16, block, 0, 16);
				byte[] plainBlock = new byte[16];
				if (Global.useModule == 0) {
					this.cipher.decrypt(bytes, block, 16, plainBlock);
				} else if (Global.useModule == 1) {
					plainBlock = CMVP_Wrapper.getInstance().decryptData(block, 16, this.config.secureKey);
				}

				int group = plainBlock[0] - 1;
				int index = plainBlock[1] - 1;

				if ((group == -1) && (index == -1))
					return str;

				int c;
				switch(group) {
					case 4: c = KeypadView.numberKeyCodes[index]; break;
					case 5: c = KeypadView.textKeyCodes[index]; break;
					case 6: c = KeypadView.symbolKeyCodes[index]; break;
					case 7: c = KeypadView.punctKeyCodes[index]; break;
					case 8: c = KeypadView.extraKeyCodes[index]; break;
					case 9: c = KeypadView.specialKeyCodes[index]; break;
					default: c = 0x0000;
				}

				plainTextBuf[k] = (byte)DEC_WORD(c);
				plainBlock[0] = (0);
				plainBlock[1] = (0);
			} catch(Exception ex) {
				return str;
			}
			j++;
		}
		int k = i % 16;
		if (k != 0)
		{
			k = i / 16 * 16 + 16;
		} else {
			k = i;
		}

		byte[] arr = new byte[k];

		cipher.setKey(getSecureKey());
		cipher.encryptBlocks(bytes, Arrays.copyOfRange(plainTextBuf, 0, k), k, arr);

		Arrays.fill(plainTextBuf, (byte)0);

		return toHexString(arr);
	}

	/**
	 * Writes one byte per block into output at the block's position, so output needs at least one
	 * slot per block. Returns true when every block decodes, or as soon as a zero-selector block
	 * appears; the bytes written before it stay. Returns false for a bad length or any exception,
	 * and output is not cleared, so earlier bytes remain.
	 */
	public boolean getDecryptCipherData(String cipherText, byte[] output)
	{
		boolean bool = false;
		if ((cipherText == null) || (cipherText.length() < 32) || (cipherText.length() % 32 != 0)) {
			return bool;
		}

		byte[] cipherBytes = toByteArray(cipherText);
		byte[] block = new byte[16];
		int i = cipherText.length() / 32;
		int j = 0;
		while (j < i)
		{
			int k = j;
			try {
				System.arraycopy(cipherBytes, k * 16, block, 0, 16);
				byte[] plainBlock = new byte[16];
				if (Global.useModule == 0) {
					this.cipher.decrypt(bytes, block, 16, plainBlock);
				} else if (Global.useModule == 1) {
					plainBlock =  CMVP_Wrapper.getInstance().decryptData(block, 16, this.config.secureKey);
				}

				int group = plainBlock[0] - 1;
				int index = plainBlock[1] - 1;

				if ((group == -1) && (index == -1))
					return true;

				int c;
				switch(group) {
					case 4: c = KeypadView.numberKeyCodes[index]; break;
					case 5: c = KeypadView.textKeyCodes[index]; break;
					case 6: c = KeypadView.symbolKeyCodes[index]; break;
					case 7: c = KeypadView.punctKeyCodes[index]; break;
					case 8: c = KeypadView.extraKeyCodes[index]; break;
					case 9: c = KeypadView.specialKeyCodes[index]; break;
					default: c = 0x0000;
				}
				
				output[k] = ((byte)(DEC_WORD(c)));

				plainBlock[0] = (0);
				plainBlock[1] = (0);
				bool = true;
			} catch(Exception ex) {
				return false;
			}
			j++;
		}
		return bool;
	}

	/**
	 * Layout: 8 hex digits of header (4 bytes read with the platform charset), 32 hex digits of
	 * key, then the body. A header mismatch prints a message and returns "". With exactly 40
	 * characters the body is empty, and getDecryptCipherDataOld returns "".
	 */
	public static String decryptSecureData(String secureData) {
		String str = "";
		if ((secureData != null) && (secureData.length() >= 40)) {
			String header = secureData.substring(0, 8);
			byte headerBytes[] = toByteArray(header);
			String headerText = new String(headerBytes);
			if (!headerText.equalsIgnoreCase(CryptoUtil.decode(""))) {
				System.out.println(Utils.decode(""));
				return str;
			}
			String keyHex = secureData.substring(8, 40);
			byte[] secureKey = toByteArray(keyHex);
			String body = secureData.substring(40);
			TransKeyCipher transKeyCipher = new TransKeyCipher(ALGORITHM_NAME);
			transKeyCipher.setSecureKey(secureKey);
			str = transKeyCipher.getDecryptCipherDataOld(body);
			return str;
		}
		return str;
	}

	/**
	 * Checks the MAC prefix the same way as the PBKDF2 Ex methods, then decodes the body with
	 * getDecryptCipherData. Returns false when the length or MAC check fails.
	 */
	public boolean getDecryptCipherDataEx(String cipherText, byte[] output)
	{
		boolean bool = false;
		if ((cipherText == null) || (cipherText.length() < 72) || (cipherText.length() % 32 != 8)) {
			return bool;
		}

		String expectedMac = cipherText.substring(0, 40);
		String body = cipherText.substring(40);

		byte[] mac = CryptoUtil.computeMac(body.toLowerCase(), this.config.secureKey, 16);
		if (!asHexString(mac).equalsIgnoreCase(expectedMac)) {
			return bool;
		}

		bool = getDecryptCipherData(body, output);
		return bool;
	}

	/**
	 * Runs the same length and MAC checks and the same delegation as getDecryptCipherDataEx.
	 */
	public boolean getDecryptCipherDataExWithPadding(String cipherText, byte[] output)
	{
		boolean bool = false;
		if ((cipherText == null) || (cipherText.length() < 72) || (cipherText.length() % 32 != 8)) {
			return bool;
		}

		String expectedMac = cipherText.substring(0, 40);
		String body = cipherText.substring(40);

		byte[] mac = CryptoUtil.computeMac(body.toLowerCase(), this.config.secureKey, 16);
		if (!asHexString(mac).equalsIgnoreCase(expectedMac)) {
			return bool;
		}

		bool = getDecryptCipherData(body, output);
		return bool;
	}

	/**
	 * Undoes encodeWord for 16-bit values: permuteNibbles reverses itself, and unscrambleWord
	 * undoes scrambleWord. For example, encodeWord(0x0001) is scrambleWord 0x0800, then 0x0080
	 * after permuting. DEC_WORD(0x0080) permutes back to 0x0800 and unscrambles to 0x0001.
	 */
	public static int DEC_WORD(int dat)
	{
		dat = permuteNibbles(dat);
		dat = unscrambleWord(dat);
		return dat & 0xFFFF;
	}

	static int encodeWord(int dat)
	{
		dat = scrambleWord(dat);
		dat = permuteNibbles(dat);
		return dat & 0xFFFF;
	}

	/**
	 * Under useModule 0 the result is a fresh 16-byte array; under 1 it is the wrapper's array.
	 */
	public byte[] decryptData(byte[] input, int length)
	{
		byte[] output = new byte[16];
		if (Global.useModule == 0) {
			this.cipher.decrypt(bytes, input, length, output);
		} else if (Global.useModule == 1) {
			output = CMVP_Wrapper.getInstance().decryptData(input, length, this.config.secureKey);
		}
		return output;
	}

	/**
	 * The unsigned shift and the mask give two lowercase digits even for negative bytes; for
	 * example, (byte)0xFF gives "ff".
	 */
	private static String toHexPair(byte value){
		char HEX_DIGITS[] = {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
		};

		char[] pair = new char[2];
		pair[0] = HEX_DIGITS[(value >>> 4 & 0xF)];
		pair[1] = HEX_DIGITS[(value & 0xF)];
		return new String(pair);
	}

	/**
	 * Scrambles each byte twice and swaps the two bytes, so the low byte's result becomes the high
	 * byte. For example, 0x0001 has low byte 0x01, which goes to 0x40 and then 0x08, and the
	 * result is 0x0800.
	 */
	static int scrambleWord(int value){
		int i = scrambleByte(value);
		int j = scrambleByte(i);

		int k = value >> 8;
		int m = scrambleByte(k);
		int n = scrambleByte(m);

		return (j << 8 | n) & 0xFFFF;
	}

	/**
	 * Always two digits per byte, so the output is twice the array length, unlike asHexString.
	 */
	private static String toHexString(byte[] data)
	{
		String str = "";
		int i = 0;
		while (i < data.length)
		{
			str = str + toHexPair(data[i]);
			i++;
		}
		return str;
	}

	/**
	 * Unscrambles each byte twice and swaps the bytes back. For example, 0x0800 has high byte
	 * 0x08, which goes to 0x40 and then 0x01, and the result is 0x0001.
	 */
	static int unscrambleWord(int value)
	{
		int i = unscrambleByte(value);
		int j = unscrambleByte(i);

		int k = value >> 8;
		int m = unscrambleByte(k);
		int n = unscrambleByte(m);

		return (j << 8 | n) & 0xFFFF;
	}

	/**
	 * Moves bits 0 and 1 to 6 and 7, bits 2 and 3 to 4 and 5, bits 4 and 5 to 1 and 2, bit 6 to 3
	 * and bit 7 to 0. For example, 0x01 becomes 0x40 and 0x80 becomes 0x01. Every bit lands in a
	 * unique place, so unscrambleByte can undo it.
	 */
	static int scrambleByte(int value){
		int i = value & 0xC;
		i <<= 2;

		int j = value & 0x30;
		j >>= 3;

		int k = value & 0x40;
		k >>= 3;

		int m = value & 0x3;
		m <<= 6;

		int n = value & 0x80;
		n >>= 7;
		return (m | i | j | k | n) & 0xFF;
	}

	/**
	 * Reverses the order of the four nibbles; for example, 0x1234 becomes 0x4321. Applying it
	 * twice gives back any 16-bit input.
	 */
	static int permuteNibbles(int value){
		int i = value & 0xF;
		i <<= 12;

		int j = value & 0xF0;
		j <<= 4;

		int k = value & 0xF00;
		k >>= 4;

		int m = value & 0xF000;
		m >>= 12;
		return (i | j | k | m) & 0xFFFF;
	}

	/**
	 * Moves bits 6 and 7 to 0 and 1, bits 4 and 5 to 2 and 3, bits 1 and 2 to 4 and 5, bit 3 to 6
	 * and bit 0 to 7. This exactly undoes scrambleByte; for example, 0x40 becomes 0x01.
	 */
	static int unscrambleByte(int value){
		int i = value & 0xC0;
		i >>= 6;

		int j = value & 0x30;
		j >>= 2;

		int k = value & 0x6;
		k <<= 3;

		int m = value & 0x8;
		m <<= 3;

		int n = value & 0x1;
		n <<= 7;
		return (i | j | k | m | n) & 0xFF;
	}
}
