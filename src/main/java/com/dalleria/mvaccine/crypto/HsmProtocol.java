/*
 * Every outgoing packet starts with the 21-byte buildHeader. Payloads that need secrecy are padded
 * and encrypted by aesEncrypt, and the whole packet is wrapped by RecordCodec.encryptRecord.
 * Incoming packets are unwrapped by decryptRecord and parsed into the protected fields. Call order
 * matters. parseSessionData or parseResponseHeader first sets sessionKey. buildRequestN or
 * buildRequestY then uses it and derives aesKey, aesIv and hashKey from fresh random bytes.
 * parseHandshake, parseKeyPacket and buildSignedPacket depend on those keys, and parseKeyPacket
 * sets packetType and the blocks that buildSignedPacket signs.
 */
package com.dalleria.mvaccine.crypto;

import android.content.Context;

import java.io.IOException;

/**
 * Builds and parses the packets of the secure channel protocol.
 */
public class HsmProtocol {
	/**
	 * Number of chunks. For key packets 0x11 to 0x14 it is read from byte 2 of the decrypted key
	 * blocks, one unsigned byte, so 0 to 255.
	 */
	protected int chunkCount;
	/**
	 * Number of index entries read from the first two bytes of the index block. It is 0 when the
	 * response carries no index block.
	 */
	protected int entryCount;

	/**
	 * One 20-byte key per chunk. buildSignedPacket uses these when the signing size is 128.
	 */
	protected byte[][] firstKeys;
	/**
	 * One 32-byte key per chunk. buildSignedPacket uses these when the signing size is 256.
	 */
	protected byte[][] secondKeys;
	protected byte[] extraData;
	/**
	 * Length-prefixed data blocks from key packets 0x01 to 0x03, 0x11 to 0x13 and 0xFF. In the
	 * 0x0n cases only index 0 is filled.
	 */
	protected byte[][] dataBlocks;
	/**
	 * Payload of the last storeDataChunk call.
	 */
	protected byte[] responseData;
	protected byte[][] entries;
	/**
	 * First byte of the last key packet. It selects both the parse layout in parseKeyBlocks and
	 * the signing branch in buildSignedPacket.
	 */
	protected byte packetType;
	/**
	 * First byte of a session response. In buildSignedPacket, 0x01 selects Signer.sign and any
	 * other value Signer.signOther.
	 */
	protected byte cipherMode;
	/**
	 * Set to -102 when signing or envelope decryption fails in buildSignedPacket. Nothing in this
	 * class sets it back to 0.
	 */
	protected int errorCode = 0;
	private byte[] indexData;
	private byte statusCode;
	private String deviceId;
	private int dataLength;
	private static final int SHA1_LENGTH = 20;
	private static final int HASH_LENGTH = 32;
	private static final String EMPTY_TEXT = "";

	/**
	 * aesKey, aesIv and hashKey are overwritten by deriveSessionKeys. Their contents are only
	 * meaningful after buildRequestN or buildRequestY has run.
	 */
	private byte[] aesKey = new byte[16];
	private byte[] aesIv = new byte[16];
	private byte[] hashKey = new byte[SHA1_LENGTH];
	/**
	 * One record codec serves every packet of this instance, so any state it keeps carries across
	 * calls in order.
	 */
	private RecordCodec codec = new RecordCodec();

	/**
	 * Key bytes taken from a session response. They are fed to the native encryption and to
	 * BigKeyParser in the N and Y requests, so they must be parsed before those requests are
	 * built.
	 */
	private byte[] sessionKey;
	/**
	 * keyMetadata and keyBlob are filled by parseHandshake and are only kept when the handshake
	 * digest matches.
	 */
	byte[] keyMetadata;
	byte[] keyBlob;

	/**
	 * Builds the N request. It derives new keys from 48 random bytes, encrypts the random bytes
	 * under sessionKey, and appends the encrypted padded device id. The layout is header | 'N' |
	 * 2-byte big-endian length | encrypted random | 1-byte id length | encrypted id. With a
	 * 256-byte block that is 21+1+2+256+1+32 = 313 bytes before record wrapping.
	 */
	protected byte[] buildRequestN() throws IOException, CryptoException {
		byte[] headerBytes = buildHeader();
		KeystreamGenerator randoms = new KeystreamGenerator();
		byte[] random = randoms.generate(48);
		// Keys must be derived before aesEncrypt below, which uses them. The server gets the same
		// random bytes through the encrypted block.
		deriveSessionKeys(random);
		BigKeyParser parsedKey = new BigKeyParser(sessionKey);
		// 128 bytes matches a 1024-bit key and 256 a 2048-bit key. A modulusLength above 33
		// selects the larger size.
		int size = 128;
		if (parsedKey.modulusLength > 33)
			size = 256;
		byte[] encrypted = new byte[size];

		int result = KSNative.nativeEmeEncrypt(encrypted, sessionKey,
				sessionKey.length, random, random.length);

		if (result != 0) {
			DebugLog.logDebug(Asn1Codec.xorDecode(""));
		}

		// The 20-byte id pads to 32 bytes in aesEncrypt: 20 % 16 = 4, so 12 pad bytes are added.
		byte[] idBlock = getDeviceIdPadded();
		idBlock = aesEncrypt(idBlock);
		byte[] request = new byte[headerBytes.length + 1 + 2
				+ encrypted.length + 1 + idBlock.length];
		int offset = 0;
		System.arraycopy(headerBytes, 0, request, offset,
				headerBytes.length);
		offset += headerBytes.length;
		request[offset++] = (byte) ('N');
		// The length is written high byte first, so 256 becomes 0x01 0x00.
		request[offset++] = (byte) ((encrypted.length >> 8) & 0x00ff);
		request[offset++] = (byte) ((encrypted.length >> 0) & 0x00ff);
		System.arraycopy(encrypted, 0, request, offset,
				encrypted.length);
		offset += encrypted.length;
		request[offset++] = (byte) idBlock.length;
		System.arraycopy(idBlock, 0, request, offset, idBlock.length);
		offset += idBlock.length;

		return this.codec.encryptRecord(request);

	}

	/**
	 * Same layout and key derivation as buildRequestN. Only the marker byte after the header is
	 * 'Y' instead of 'N'.
	 */
	protected byte[] buildRequestY() throws IOException, CryptoException {
		int result = 0;
		byte[] random;
		byte[] buildhead = buildHeader();
		KeystreamGenerator randoms = new KeystreamGenerator();
		random = randoms.generate(48);

		deriveSessionKeys(random);
		BigKeyParser parsedKey = new BigKeyParser(sessionKey);
		int size = 128;
		if (parsedKey.modulusLength > 33)
			size = 256;
		byte[] encrypted = new byte[size];
		result = KSNative.nativeEmeEncrypt(encrypted, sessionKey,
				sessionKey.length, random, random.length);
		if (result != 0) {
			DebugLog.logDebug(MultiPrecisionMath.xorText(""));
		}
		byte[] idBlock = getDeviceIdPadded();
		idBlock = aesEncrypt(idBlock);
		byte[] request = new byte[buildhead.length + 1 + 2
				+ encrypted.length + 1 + idBlock.length];
		int offset = 0;
		System.arraycopy(buildhead, 0, request, offset, buildhead.length);

		offset += buildhead.length;
		request[offset++] = (byte) ('Y');

		request[offset++] = (byte) ((encrypted.length >> 8) & 0x00ff);
		request[offset++] = (byte) ((encrypted.length >> 0) & 0x00ff);
		System.arraycopy(encrypted, 0, request, offset,
				encrypted.length);
		offset += encrypted.length;
		request[offset++] = (byte) idBlock.length;
		System.arraycopy(idBlock, 0, request, offset, idBlock.length);
		offset += idBlock.length;

		return this.codec.encryptRecord(request);

	}

	/**
	 * Hands the whole record to the codec's handshake parser and returns its status unchanged.
	 */
	protected int getResponseStatus(byte[] mapData) throws IOException,
			CryptoException {
		return codec.parseHandshake(mapData);
	}

	/**
	 * Reads two files named from strSign and takes the signing size from the key in the second
	 * file. It signs the blocks chosen by packetType, then decrypts the envelope in the first file
	 * with packetBuffer to get a trailer. The result is 2-byte length | signed blob | 2-byte
	 * length | message | 1-byte length | trailer. That is padded and encrypted, put after the
	 * header with a 2-byte length, and record-wrapped. It returns null on failure.
	 */
	protected byte[] buildSignedPacket(String strSign, byte[] packetBuffer)
			throws IOException, CryptoException, Exception {
		byte[] headerBuffer = buildHeader();
		byte[] fileBytes = null;
		byte[] signedBlob = null;
		fileBytes = FileUtils.readFile(strSign + MultiPrecisionMath.xorText(""));
		DebugLog.logBytes(Asn1Codec.xorDecode(""), fileBytes);
		byte[] message = FileUtils.readFile(strSign +  MultiPrecisionMath.xorText(""));
		MessageText lengtho = new MessageText(message);
		BigKeyParser lengthe = lengtho.getKeyParser();
		// As in the N request: 128 bytes for 1024 bits, 256 for 2048.
		int size = 128; // 1024bit
		int bitesize = (int) lengthe.modulusLength;
		if (bitesize > 33)
			size = 256; // 2048bit

		try {
			DebugLog.logInfo(Asn1Codec.xorDecode(""), MultiPrecisionMath.xorText("") + packetType);
			DebugLog.logInfo(Asn1Codec.xorDecode(""), MultiPrecisionMath.xorText("") + cipherMode);
			// The branch depends on the packetType left by the last parseKeyPacket call. Types
			// 0x04 and 0x14 sign stored keys with the last flag true. The other signing types sign
			// data blocks with it false.
			switch (packetType) {
			case (byte) 0x01:
			case (byte) 0x02:
			case (byte) 0x03:
				if (cipherMode == 0x01) {
					signedBlob = Signer.sign(dataBlocks[0], strSign,
							packetBuffer, size, false);
				} 
				else {
					signedBlob = Signer.signOther(dataBlocks[0], strSign,
							packetBuffer, size, false);
				}
				break;
			// For type 0x04, a 128-byte size signs firstKeys[0] and a 256-byte size signs
			// secondKeys[0].
			case (byte) 0x04:
				if (cipherMode == 0x01) {
					signedBlob = Signer.sign(size == 128 ? firstKeys[0]
							: secondKeys[0], strSign, packetBuffer, size, true);
				} else {
					signedBlob = Signer.signOther(size == 128 ? firstKeys[0]
							: secondKeys[0], strSign, packetBuffer, size, true);
				}
				break;
			case (byte) 0x11:
			case (byte) 0x12:
			case (byte) 0x13:
				// Chunk types sign each chunk separately and join them as count byte | per-chunk
				// 2-byte length | blob. Two 128-byte blobs give 1 + 2×(2+128) = 261 bytes.
				byte[][] signedBlobs = new byte[chunkCount][];
				int total = 0;
				for (int i = 0; i < chunkCount; ++i) {
					if (cipherMode == 0x01) {
						signedBlobs[i] = Signer.sign(dataBlocks[i], strSign,
								packetBuffer, size, false);
					} else {
						signedBlobs[i] = Signer.signOther(dataBlocks[i],
								strSign, packetBuffer, size, false);
					}
					total += 2 + signedBlobs[i].length;
				}

				signedBlob = new byte[1 + total];
				int offset = 0;
				signedBlob[offset++] = (byte) chunkCount;
				for (int i = 0; i < chunkCount; ++i) {
					signedBlob[offset++] = (byte) ((signedBlobs[i].length >>> 8) & 0xff);
					signedBlob[offset++] = (byte) (signedBlobs[i].length & 0xff);
					System.arraycopy(signedBlobs[i], 0, signedBlob, offset,
							signedBlobs[i].length);
					offset += signedBlobs[i].length;
				}
				break;
			case (byte) 0x14:
				byte[][] signedBlobs2 = new byte[chunkCount][];
				int total2 = 0;
				for (int i = 0; i < chunkCount; ++i) {
					if (cipherMode == 0x01) {
						signedBlobs2[i] = Signer.sign(
								size == 128 ? firstKeys[i] : secondKeys[i],
								strSign, packetBuffer, size, true);
					} else {
						signedBlobs2[i] = Signer.signOther(
								size == 128 ? firstKeys[i] : secondKeys[i],
								strSign, packetBuffer, size, true);
					}
					total2 += 2 + signedBlobs2[i].length;
				}

				signedBlob = new byte[1 + total2];
				int offset2 = 0;
				signedBlob[offset2++] = (byte) chunkCount;
				for (int i = 0; i < chunkCount; ++i) {
					signedBlob[offset2++] = (byte) ((signedBlobs2[i].length >>> 8) & 0xff);
					signedBlob[offset2++] = (byte) (signedBlobs2[i].length & 0xff);
					System.arraycopy(signedBlobs2[i], 0, signedBlob, offset2,
							signedBlobs2[i].length);
					offset2 += signedBlobs2[i].length;
				}
				break;
			// Type 0xFF signs nothing and uses the raw bytes of the first file as the blob.
			case (byte) 0xFF:
				signedBlob = new byte[fileBytes.length];
				System.arraycopy(fileBytes, 0, signedBlob, 0, fileBytes.length);
				break;
			// Any other type leaves signedBlob null. The envelope step below still runs, and the
			// method then returns null.
			default:
				break;
			}
		} catch (Exception e) {
			DebugLog.logInfo(Asn1Codec.xorDecode(""), MultiPrecisionMath.xorText(""));
			// Any signing exception sets the error code and returns null before packetBuffer is
			// touched.
			errorCode = -102; // onError of sign
			return null;

		}
		EnvelopeValidator dd = new EnvelopeValidator();
		try {
			dd.decrypt(fileBytes, packetBuffer);
			if (packetBuffer != null && packetBuffer.length > 0) {
				// After the envelope is decrypted the caller's packetBuffer is overwritten with
				// zeros, so it no longer holds its bytes when this method returns. Callers cannot
				// reuse it.
				for (int i = 0; i < packetBuffer.length; i++) {
					packetBuffer[i] = (Byte) ((byte) 0);
				}
			}
		} catch (Exception e) {
			DebugLog.logInfo(Asn1Codec.xorDecode(""), MultiPrecisionMath.xorText(""));
			errorCode = -102;
			return null;

		}
		byte[] signtemsg = dd.lastResult.getTrailer();
		// A null blob returns null without changing errorCode, unlike the two failure paths above.
		if (signedBlob == null) {
			return null;
		}
		// Two 2-byte lengths, two bodies, one 1-byte trailer length and the trailer. A 261-byte
		// blob, 300-byte message and 16-byte trailer give 2+2+261+300+1+16 = 582 bytes.
		byte[] resultant = new byte[2 + 2 + signedBlob.length
				+ message.length + 1 + signtemsg.length];
		int offset = 0;
		resultant[offset++] = (byte) ((signedBlob.length >>> 8) & 0xff);
		resultant[offset++] = (byte) (signedBlob.length & 0xff);
		System.arraycopy(signedBlob, 0, resultant, offset, signedBlob.length);
		offset += signedBlob.length;
		resultant[offset++] = (byte) ((message.length >>> 8) & 0xff);
		resultant[offset++] = (byte) (message.length & 0xff);
		System.arraycopy(message, 0, resultant, offset, message.length);
		offset += message.length;
		resultant[offset++] = (byte) (signtemsg.length & 0xff);
		System.arraycopy(signtemsg, 0, resultant, offset, signtemsg.length);
		offset += signtemsg.length;

		// 582 bytes pad to 592: 582 % 16 = 6, so 10 pad bytes are added.
		byte[] blobResultant = aesEncrypt(resultant);
		byte[] endPacket = new byte[headerBuffer.length + 2
				+ blobResultant.length];
		offset = 0;
		System.arraycopy(headerBuffer, 0, endPacket, offset,
				headerBuffer.length);
		offset += headerBuffer.length;
		endPacket[offset++] = (byte) ((blobResultant.length >>> 8) & 0xff);
		endPacket[offset++] = (byte) (blobResultant.length & 0xff);
		System.arraycopy(blobResultant, 0, endPacket, offset,
				blobResultant.length);
		offset += blobResultant.length;

		return this.codec.encryptRecord(endPacket);
	}

	/**
	 * Unwraps a record whose last byte is a status. Codes 0x02 to 0x07 map to errors and
	 * everything else is read as session data, the same layout parseSessionData reads. It returns
	 * 0 on success or the mapped negative code.
	 */
	protected int parseResponseHeader(byte[] mapData) throws IOException,
			CryptoException, Exception {
		byte[] response = codec.decryptRecord(mapData);
		DebugLog.logBytes(MultiPrecisionMath.xorText(""), response);
		DebugLog.logDebug(Asn1Codec.xorDecode("") + (response.length - 1));
		DebugLog.logDebug(MultiPrecisionMath.xorText("") + response.length);
		// The status is the last byte of the unwrapped record, so a 40-byte response has its
		// status at index 39.
		statusCode = response[response.length - 1];
		DebugLog.logDebug(Asn1Codec.xorDecode("") + statusCode);
		int my_Status = 0;
		// Mapping: 0x02→-501, 0x03→-502, 0x04→-504, 0x05→-505, 0x06→-506, 0x07→-507. Each error
		// leaves sessionKey and the entries unchanged.
		switch (statusCode) {
		case 0x04: {
			DebugLog.logDebug(MultiPrecisionMath.xorText(""));
			my_Status = -504;
		}
			;
			break;
		case 0x03: {
			DebugLog.logDebug(Asn1Codec.xorDecode(""));
			my_Status = -502;
		}
			;
			break;
		case 0x02: {
			DebugLog.logDebug(MultiPrecisionMath.xorText(""));
			my_Status = -501;
		}
			;
			break;
		case 0x05: {
			DebugLog.logDebug(Asn1Codec.xorDecode(""));
			my_Status = -505;
		}
			;
			break;
		case 0x06: {
			DebugLog.logDebug(MultiPrecisionMath.xorText(""));
			my_Status = -506;
		}
			;
			break;
		case 0x07: {
			DebugLog.logDebug(Asn1Codec.xorDecode(""));
			my_Status = -507;
		}
			;
			break;
		default: {
			cipherMode = response[0];
			DebugLog.logDebug(MultiPrecisionMath.xorText("") 
									+ cipherMode);
			// Bytes 1 and 2 give the key length high byte first. Bytes 0x01 0x06 mean 262 key
			// bytes, starting at index 3.
			dataLength = (response[1] & 0xff) << 8;
			dataLength += response[2] & 0xff;
			DebugLog.logDebug(Asn1Codec.xorDecode("") + dataLength);

			sessionKey = new byte[dataLength];
			System.arraycopy(response, 3, sessionKey, 0, dataLength);

			// TLV: Indices
			int offset = dataLength + 3;
			// A second 2-byte length follows the key. It gives the size of the index block, which
			// may be 0.
			int length = ((response[offset++] & 0xff) << 8)
					+ (response[offset++] & 0xff);
			
			DebugLog.logDebug(MultiPrecisionMath.xorText("") + length);
			if (length != 0) {
				indexData = new byte[length];
				System.arraycopy(response, offset, indexData, 0, length);
			}
			else {
				DebugLog.logDebug(Asn1Codec.xorDecode(""));					
			}
			
			if (length != 0) {
				// The first two index bytes give the entry count. Byte 2 is skipped because the
				// entries start at offset 3.
				entryCount = (indexData[0] & 0xff) << 8;
				entryCount += indexData[1] & 0xff;
				offset = 3;
				entries = new byte[entryCount][];
				byte[] indexes = new byte[length - offset];
				// Copy all the indexes from the list
				System.arraycopy(indexData, offset, indexes, 0, indexes.length);
				// Pick each lis from the arrays
				int start = 0;
				int end = 0;
				// Each entry runs to its second ';'. The first ';' stays in the entry and the
				// second is dropped. For "a;b;c;d;" with a count of 2 this gives "a;b" and "c;d".
				// Fewer separators than the count needs runs past the array and throws.
				for (int i = 0; i < entryCount; ++i) {
					// Find the second ';' after start
					int count = 0;
					while (count < 2) {
						if (indexes[end++] == ';')
							++count;
					}

					// Copy the list to the array
					entries[i] = new byte[end - start - 1];
					System.arraycopy(indexes, start, entries[i], 0,
							entries[i].length);
					start = end;
				}
			} else {
				entryCount = 0;
			}
			my_Status = 0;
			break;
		}
		}
		return my_Status;
	}

	/**
	 * Calls CarrierInfo.load with the context before any packet is built.
	 */
	public HsmProtocol(Context context) {
		CarrierInfo.load(context);
	}

	/**
	 * Does not call CarrierInfo, unlike the other two constructors.
	 */
	public HsmProtocol() {
	}

	/**
	 * Calls CarrierInfo.init with the given number and context.
	 */
	public HsmProtocol(String number, Context context) {
		CarrierInfo.init(number, context);
	}

	/**
	 * Builds header | 2-byte big-endian length | string bytes, record-wrapped and without the
	 * inner encryption. For "abc" that is 21+2+3 = 26 bytes.
	 */
	protected byte[] buildStringPacket(String str) throws IOException,
			CryptoException {
		byte[] headerBuffer = buildHeader();

		if (str != null) {
			// getBytes uses the platform default charset, so the byte count can differ from the
			// character count for non-ASCII text.
			byte[] message = str.getBytes();
			DebugLog.logDebug( Asn1Codec.xorDecode("") + str);
			DebugLog.logDebug(MultiPrecisionMath.xorText("") + headerBuffer.length);
			byte[] resultant = new byte[headerBuffer.length + 2 + message.length];
			int offset = 0;
			System.arraycopy(headerBuffer, 0, resultant, offset,
					headerBuffer.length);
			offset += headerBuffer.length;
			resultant[offset++] = (byte) ((message.length >> 8) & 0xff);
			resultant[offset++] = (byte) (message.length & 0xff);
			System.arraycopy(message, 0, resultant, offset, message.length);
			offset += message.length;
			DebugLog.logDebug(Asn1Codec.xorDecode("") + message.length);
			DebugLog.logDebug(MultiPrecisionMath.xorText("") + resultant.length);

			return this.codec.encryptRecord(resultant);

		} else {
			DebugLog.logDebug(Asn1Codec.xorDecode("") + str);
			DebugLog.logDebug(MultiPrecisionMath.xorText("") + headerBuffer.length);
			// A null string is sent as the header followed by a zero length.
			byte[] resultant = new byte[headerBuffer.length + 2];
			int offset = 0;
			System.arraycopy(headerBuffer, 0, resultant, offset,
					headerBuffer.length);
			offset += headerBuffer.length;
			resultant[offset++] = (byte) 0x00;
			resultant[offset++] = (byte) 0x00;
			return this.codec.encryptRecord(resultant);
		}
	}

	/**
	 * Unwraps a key packet. Byte 0 is the packet type, bytes 1 and 2 are skipped, and the rest is
	 * decrypted with the derived keys and split by parseKeyBlocks.
	 */
	protected void parseKeyPacket(byte[] mapData) throws IOException,
			CryptoException {
		byte[] mapRawData = codec.decryptRecord(mapData);

		byte[] ecMapRawData = new byte[mapRawData.length - 3];
		DebugLog.logInfo( "",
				MultiPrecisionMath.xorText("") + mapRawData);
		System.arraycopy(mapRawData, 3, ecMapRawData, 0, mapRawData.length - 3);
		byte[] dcMapRawData;
		dcMapRawData = aesDecrypt(ecMapRawData);

		// packetType has to be set before parseKeyBlocks, because that method switches on it.
		packetType = (byte) (mapRawData[0] & 0xff);

		DebugLog.logInfo( "",
				Asn1Codec.xorDecode("") + packetType);

		parseKeyBlocks(dcMapRawData);
		DebugLog.logInfo( "",
				MultiPrecisionMath.xorText("") + dcMapRawData);
	}

	/**
	 * Unwraps the record, skips its first 2 bytes and decrypts the rest. The plain text is 2-byte
	 * length | key blob | 2-byte length | metadata | 1-byte length | digest. It returns 0 when the
	 * digest matches an HMAC under hashKey over everything before the digest, and -105 otherwise.
	 */
	protected int parseHandshake(byte[] mapData) throws IOException,
			CryptoException, Exception {
		byte[] mapRawData = codec.decryptRecord(mapData);

		byte[] ecMapRawData = new byte[mapRawData.length - 2];
		System.arraycopy(mapRawData, 2, ecMapRawData, 0, mapRawData.length - 2);
		byte[] dcMapRawData;
		dcMapRawData = aesDecrypt(ecMapRawData);

		int offset = 0;
		// Lengths are big-endian and unsigned. Any padding left after the digest is never read.
		int keyBlobLength = ((dcMapRawData[offset++] & 0xff) << 8)
				+ (dcMapRawData[offset++] & 0xff);

		keyBlob = new byte[keyBlobLength];
		System.arraycopy(dcMapRawData, offset, keyBlob, 0, keyBlob.length);
		offset += keyBlob.length;

		int keyMetadataLength = ((dcMapRawData[offset++] & 0xff) << 8)
				+ (dcMapRawData[offset++] & 0xff);

		keyMetadata = new byte[keyMetadataLength];
		System.arraycopy(dcMapRawData, offset, keyMetadata, 0,
				keyMetadata.length);
		offset += keyMetadata.length;

		byte[] digest = new byte[dcMapRawData[offset++] & 0xff];
		System.arraycopy(dcMapRawData, offset, digest, 0, digest.length);

		// The digest covers both lengths and both bodies. A 100-byte blob and 10-byte metadata
		// give 2+100+2+10 = 114 bytes.
		byte[] dataToDigest = new byte[2 + keyBlobLength + 2
				+ keyMetadataLength];
		System.arraycopy(dcMapRawData, 0, dataToDigest, 0, dataToDigest.length);

		byte[] calculatedDigest = codec.hmac(hashKey, dataToDigest);

		// keyBlob and keyMetadata are already stored even when this check fails.
		if (bytesEqual(digest, calculatedDigest)) {
			return 0;
		} else {
			return -105;
		}

	}

	/**
	 * Sends only the 21-byte header, record-wrapped. buildStatusRequest and buildEmptyRequest
	 * build the same bytes.
	 */
	protected byte[] buildBareRequest() throws IOException, CryptoException {
		byte[] headerBuffer = buildHeader();

		return codec.encryptRecord(headerBuffer);

	}

	/**
	 * Reads the same session layout as the success path of parseResponseHeader, with no trailing
	 * status byte checked. It sets cipherMode, sessionKey and the index entries.
	 */
	protected void parseSessionData(byte[] mapData) throws IOException,
			CryptoException, Exception {
		byte[] mapRawData = codec.decryptRecord(mapData);
		DebugLog.logBytes( MultiPrecisionMath.xorText(""), mapRawData);

		cipherMode = mapRawData[0];
		DebugLog.logDebug(Asn1Codec.xorDecode("") + mapRawData);
		DebugLog.logDebug(MultiPrecisionMath.xorText("") + cipherMode);
		dataLength = (mapRawData[1] & 0xff) << 8;
		dataLength += mapRawData[2] & 0xff;
		DebugLog.logDebug(Asn1Codec.xorDecode("") + dataLength);

		sessionKey = new byte[dataLength];
		System.arraycopy(mapRawData, 3, sessionKey, 0, dataLength);

		// TLV: Indices
		int offset = dataLength + 3;
		int length = ((mapRawData[offset++] & 0xff) << 8)
				+ (mapRawData[offset++] & 0xff);
		DebugLog.logDebug(MultiPrecisionMath.xorText("") + length);
		if (length != 0){
			indexData = new byte[length];
			System.arraycopy(mapRawData, offset, indexData, 0, length);
		}
		else {
			DebugLog.logDebug(Asn1Codec.xorDecode(""));					
		}
		if (length != 0) {
			entryCount = (indexData[0] & 0xff) << 8;
			entryCount += indexData[1] & 0xff;
			offset = 3;
			entries = new byte[entryCount][];
			byte[] indexes = new byte[length - offset];
			// Copy all the indexes from the list
			System.arraycopy(indexData, offset, indexes, 0, indexes.length);
			// Pick each lis from the arrays
			int start = 0;
			int end = 0;
			for (int i = 0; i < entryCount; ++i) {
				// Find the second ';' after start
				int count = 0;
				while (count < 2) {
					if (indexes[end++] == ';')
						++count;
				}

				// Copy the list to the array
				entries[i] = new byte[end - start - 1];
				System.arraycopy(indexes, start, entries[i], 0,
						entries[i].length);
				start = end;
			}
		} else {
			entryCount = 0;
		}
		return;
	}

	/**
	 * Checks only the length and decrypts nothing. An empty array gives 0, anything else -1.
	 */
	public int checkEmptyPayload(byte[] mapData) throws IOException,
			CryptoException {
		if (mapData.length == 0) {
			return 0; // No data received
		} else {
			return -1; // Non-zero data received
		}
	}

	protected byte[] buildStatusRequest() throws IOException, CryptoException {

		byte[] headerBuffer = buildHeader();

		return codec.encryptRecord(headerBuffer);

	}

	/**
	 * Returns the 21-byte header followed by 5 zero bytes, 26 in total, without record wrapping.
	 */
	protected byte[] buildPaddedHeader() throws IOException, CryptoException {
		byte[] bytSrcIds = this.buildHeader();
		byte[] bytDestIds = new byte[bytSrcIds.length + 5];

		System.arraycopy(bytSrcIds, 0, bytDestIds, 0, bytSrcIds.length);

		return (bytDestIds);

	}

	/**
	 * storeDataChunkWrap, getEncryptedKey and unwrapPacket only pass through to the record codec.
	 */
	protected byte[] storeDataChunkWrap(byte[] bytData) throws IOException,
			CryptoException {
		return codec.encryptRecord(bytData);
	}

	protected byte[] getEncryptedKey() throws IOException, CryptoException {
		return codec.buildClientHello();
	}

	protected byte[] unwrapPacket(byte[] mapData) throws IOException,
			CryptoException {
		return codec.decryptRecord(mapData);
	}

	/**
	 * Always 20 bytes. It is filled with byte 32 (space), then the phone number bytes are copied
	 * over the start when the number is 10, 11 or 12 bytes long. An 11-byte number gives 11 number
	 * bytes and 9 spaces. Any other length gives 20 spaces.
	 */
	private byte[] getDeviceIdPadded() {
		deviceId = CarrierInfo.getPhoneNumber();
		// The number string is read from CarrierInfo on each call and stored in deviceId. getBytes
		// uses the default charset.
		byte[] id = deviceId.getBytes();
		byte[] idPadding = new byte[20];
		// Fill idPadding bang space (32) truoc
		int spaceFill = 32; 
		for(int j=idPadding.length-1; j>=0; j--){
			idPadding[j] =(byte)spaceFill;					
		}
		//Fill phone id vao idPadding tuy theo so cua phone
		int i = 0;
		if (id.length == 10) {
			for (i = 0; i < id.length; i++) {
				idPadding[i] = id[i];
			}
		} else if (id.length == 11) {
			for (i = 0; i < id.length; i++) {
				idPadding[i] = id[i];
			}
		} else if (id.length == 12) {
			for (i = 0; i < id.length; i++) {
				idPadding[i] = id[i];
			}
		}
		return idPadding;
	}

	/**
	 * Splits decrypted key blocks using the current packetType. Single types read one
	 * 2-byte-length block at offset 0, and 0x03 also reads an extra block. 0x04 skips 2 bytes and
	 * reads a 20-byte and a 32-byte key plus the extra. Chunk types read a count at byte 2 and
	 * repeat from offset 3. Unknown types change nothing, so fields from an earlier packet stay.
	 */
	private void parseKeyBlocks(byte[] keyBlocksRaw) {
		
		DebugLog.logInfo( "",
				MultiPrecisionMath.xorText("") + keyBlocksRaw);
		switch (packetType) {
		case (byte) 0x01:
		case (byte) 0x02: {
			int blockSize = 1;
			dataBlocks = new byte[blockSize][];

			int offset = 0;
			int length = ((keyBlocksRaw[offset++] & 0xff) << 8)
					+ (keyBlocksRaw[offset++] & 0xff);
			dataBlocks[0] = new byte[length];
			System.arraycopy(keyBlocksRaw, offset, dataBlocks[0], 0, length);

			DebugLog.logInfo( "",
					Asn1Codec.xorDecode("") + dataBlocks);

			break;
		}
		case (byte) 0x03: {
			int blockSize = 1;
			dataBlocks = new byte[blockSize][];

			int offset = 0;
			int length = ((keyBlocksRaw[offset++] & 0xff) << 8)
					+ (keyBlocksRaw[offset++] & 0xff);
			dataBlocks[0] = new byte[length];
			System.arraycopy(keyBlocksRaw, offset, dataBlocks[0], 0, length);
			offset += length;

			DebugLog.logInfo( "",
					MultiPrecisionMath.xorText("") + dataBlocks);

			length = ((keyBlocksRaw[offset++] & 0xff) << 8)
					+ (keyBlocksRaw[offset++] & 0xff);
			extraData = new byte[length];
			System.arraycopy(keyBlocksRaw, offset, extraData, 0, length);

			DebugLog.logInfo( "",
					Asn1Codec.xorDecode("") + extraData);

			break;
		}
		case (byte) 0x04: {
			int blockSize = 1;
			firstKeys = new byte[blockSize][];
			secondKeys = new byte[blockSize][];
			// For 0x04 the first 2 bytes are skipped. The extra length is then read at offset
			// 2+20+32 = 54.
			int offset = 2;
			firstKeys[0] = new byte[SHA1_LENGTH];
			secondKeys[0] = new byte[HASH_LENGTH];
			System.arraycopy(keyBlocksRaw, offset, firstKeys[0], 0, SHA1_LENGTH);
			offset += SHA1_LENGTH;
			System.arraycopy(keyBlocksRaw, offset, secondKeys[0], 0,
					HASH_LENGTH);
			offset += HASH_LENGTH;
			DebugLog.logInfo( "",
					MultiPrecisionMath.xorText("") + firstKeys);
			DebugLog.logInfo( "",
					Asn1Codec.xorDecode("") + secondKeys);

			int length = ((keyBlocksRaw[offset++] & 0xff) << 8)
					+ (keyBlocksRaw[offset++] & 0xff);
			extraData = new byte[length];
			System.arraycopy(keyBlocksRaw, offset, extraData, 0, length);

			DebugLog.logInfo( "",
					MultiPrecisionMath.xorText("") + extraData);

			break;
		}
		case (byte) 0x11: {

			// Bytes 0 and 1 are skipped. Byte 2 is an unsigned chunk count, and each chunk follows
			// as a 2-byte length and its data.
			chunkCount = keyBlocksRaw[2] & 0xff;
			dataBlocks = new byte[chunkCount][];

			int offset = 3;

			for (int i = 0; i < chunkCount; ++i) {
				int length = ((keyBlocksRaw[offset++] & 0xff) << 8)
						+ (keyBlocksRaw[offset++] & 0xff);
				dataBlocks[i] = new byte[length];
				System.arraycopy(keyBlocksRaw, offset, dataBlocks[i], 0, length);
				offset += length;
			}
			DebugLog.logInfo( "",
					Asn1Codec.xorDecode("") + dataBlocks);
			break;
		}
		case (byte) 0x12: {

			chunkCount = keyBlocksRaw[2] & 0xff;
			dataBlocks = new byte[chunkCount][];

			int offset = 3;

			for (int i = 0; i < chunkCount; ++i) {
				int length = ((keyBlocksRaw[offset++] & 0xff) << 8)
						+ (keyBlocksRaw[offset++] & 0xff);
				dataBlocks[i] = new byte[length];
				System.arraycopy(keyBlocksRaw, offset, dataBlocks[i], 0, length);
				offset += length;
			}
			DebugLog.logInfo( "",
					Asn1Codec.xorDecode("") + dataBlocks);
			break;
		}
		case (byte) 0x13: {
			chunkCount = keyBlocksRaw[2] & 0xff;
			dataBlocks = new byte[chunkCount][];

			int offset = 3;

			for (int i = 0; i < chunkCount; ++i) {
				int length = ((keyBlocksRaw[offset++] & 0xff) << 8)
						+ (keyBlocksRaw[offset++] & 0xff);
				dataBlocks[i] = new byte[length];
				System.arraycopy(keyBlocksRaw, offset, dataBlocks[i], 0, length);
				offset += length;
			}
			DebugLog.logInfo( "",
					MultiPrecisionMath.xorText("") + dataBlocks);

			// After the chunks comes one more length-prefixed extra block.
			int length = ((keyBlocksRaw[offset++] & 0xff) << 8)
					+ (keyBlocksRaw[offset++] & 0xff);
			extraData = new byte[length];
			System.arraycopy(keyBlocksRaw, offset, extraData, 0, length);
			DebugLog.logInfo( "",
					Asn1Codec.xorDecode("") + extraData);

			break;
		}
		case (byte) 0x14: {

			chunkCount = keyBlocksRaw[2] & 0xff;
			firstKeys = new byte[chunkCount][];
			secondKeys = new byte[chunkCount][];

			int offset = 3;
			for (int i = 0; i < chunkCount; ++i) {
				// Each 0x14 chunk has a 2-byte prefix that is skipped, then 20 + 32 key bytes. Two
				// chunks end at 3 + 2×54 = 111, where the extra length starts.
				offset += 2;
				firstKeys[i] = new byte[SHA1_LENGTH];
				secondKeys[i] = new byte[HASH_LENGTH];
				System.arraycopy(keyBlocksRaw, offset, firstKeys[i], 0,
						SHA1_LENGTH);
				offset += SHA1_LENGTH;
				System.arraycopy(keyBlocksRaw, offset, secondKeys[i], 0,
						HASH_LENGTH);
				offset += HASH_LENGTH;
			}
			DebugLog.logInfo( "",
					MultiPrecisionMath.xorText("") + firstKeys);
			DebugLog.logInfo( "",
					Asn1Codec.xorDecode("") + secondKeys);

			int length = ((keyBlocksRaw[offset++] & 0xff) << 8)
					+ (keyBlocksRaw[offset++] & 0xff);
			extraData = new byte[length];
			System.arraycopy(keyBlocksRaw, offset, extraData, 0, length);
			DebugLog.logInfo( "",
					MultiPrecisionMath.xorText("") + extraData);

			break;
		}
		// 0xFF reads one block like 0x01. In buildSignedPacket, 0xFF then sends file bytes instead
		// of signing it.
		case (byte) 0xFF: {
			int blockSize = 1;
			dataBlocks = new byte[blockSize][];

			int offset = 0;
			int length = ((keyBlocksRaw[offset++] & 0xff) << 8)
					+ (keyBlocksRaw[offset++] & 0xff);
			dataBlocks[0] = new byte[length];
			System.arraycopy(keyBlocksRaw, offset, dataBlocks[0], 0, length);

			DebugLog.logInfo( "",
					Asn1Codec.xorDecode("") + dataBlocks);

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Reads the file named from strSign, pads and encrypts it, and sends header | 2-byte length |
	 * encrypted bytes, record-wrapped. A 100-byte file becomes 112 encrypted bytes, so the packet
	 * is 21+2+112 = 135 bytes.
	 */
	protected byte[] buildEncryptedPacket(String strSign)
			throws IOException, CryptoException {
		byte[] headerBuffer = buildHeader();
		byte[] fileBytes = FileUtils.readFile(strSign +  MultiPrecisionMath.xorText(""));
		byte[] encryptedFileBytes = aesEncrypt(fileBytes);

		byte[] resultant = new byte[headerBuffer.length
				+ encryptedFileBytes.length + 2];
		int offset = 0;
		System.arraycopy(headerBuffer, 0, resultant, offset,
				headerBuffer.length);
		offset += headerBuffer.length;
		resultant[offset++] = (byte) ((encryptedFileBytes.length >> 8) & 0xff);
		resultant[offset++] = (byte) (encryptedFileBytes.length & 0xff);
		System.arraycopy(encryptedFileBytes, 0, resultant, offset,
				encryptedFileBytes.length);
		offset += encryptedFileBytes.length;
		return this.codec.encryptRecord(resultant);

	}

	/**
	 * The header is 21 bytes: the carrier code byte, then the 20-byte padded phone number.
	 */
	private byte[] buildHeader() {
		byte[] idPadding = getDeviceIdPadded();
		byte[] resultant = new byte[1 + 20];
		resultant[0] = CarrierInfo.getCarrierCode();
		System.arraycopy(idPadding, 0, resultant, 1, 20);
		return resultant;
	}

	/**
	 * Looks only at the first unwrapped byte. A 1 gives -101 and any other value 0.
	 */
	protected int checkResponseError(byte[] mapData) throws IOException,
			CryptoException {
		byte[] mapRawData = codec.decryptRecord(mapData);

		if (mapRawData[0] == 1) {
			return -101;
		}

		return 0;
	}

	/**
	 * Adds 1 to 16 pad bytes, each holding the pad count, so the output is always a multiple of
	 * 16. For example 20 bytes become 32 and 32 become 48. It then encrypts with the derived key
	 * and IV.
	 */
	private byte[] aesEncrypt(byte[] data) {
		int pad = 16 - (data.length % 16);
		byte[] paddedData = new byte[data.length + pad];
		System.arraycopy(data, 0, paddedData, 0, data.length);
		for (int i = 0; i < pad; ++i) {
			paddedData[data.length + i] = (byte) pad;
		}

		byte[] encryptedData = null;
		AesCipher sv = new AesCipher();
		try {
			encryptedData = sv.encrypt(paddedData, aesIv, aesKey);
			return encryptedData;
		} catch (Exception e) {
			e.toString();
			return null;
		}
	}

	/**
	 * Same parse as parseKeyPacket, with less logging.
	 */
	protected void parseKeyPacketSilent(byte[] mapData) throws IOException,
			CryptoException {
		byte[] mapRawData = codec.decryptRecord(mapData);

		byte[] ecMapRawData = new byte[mapRawData.length - 3];
		System.arraycopy(mapRawData, 3, ecMapRawData, 0, mapRawData.length - 3);
		byte[] dcMapRawData;
		dcMapRawData = aesDecrypt(ecMapRawData);

		packetType = (byte) (mapRawData[0] & 0xff);

		parseKeyBlocks(dcMapRawData);

		DebugLog.logInfo( "",
				Asn1Codec.xorDecode("") + dcMapRawData);
		return;
	}

	/**
	 * Unwraps the record and copies a 2-byte-length payload into responseData. It returns 0
	 * whenever no exception is thrown.
	 */
	protected int storeDataChunk(byte[] responseRawData) throws IOException,
			CryptoException, Exception {
		byte[] cidAndData = codec.decryptRecord(responseRawData);
		int offset = 0;
		// This local dataLength shadows the field, so the session key length is left unchanged.
		int dataLength = ((cidAndData[offset++] & 0xff) << 8)
				+ (cidAndData[offset++] & 0xff);

		responseData = new byte[dataLength];
		System.arraycopy(cidAndData, offset, responseData, 0, dataLength);

		return 0;
	}

	/**
	 * Chains three digests: the first of the random bytes, then each of the one before. That gives
	 * 60 bytes. Bytes 0–15 become aesKey, 16–31 aesIv and 32–51 hashKey, and bytes 52–59 go
	 * unused. It always returns 1.
	 */
	private int deriveSessionKeys(byte[] data) {
		int mret = 1;
		byte[] hash1;
		byte[] hash2;
		byte[] hash3;
		Sha1Digest hash = new Sha1Digest();
		hash1 = hash.digest(data);
		hash2 = hash.digest(hash1);
		hash3 = hash.digest(hash2);
		byte[] masterKey = new byte[3 * SHA1_LENGTH];
		System.arraycopy(hash1, 0, masterKey, 0, SHA1_LENGTH);
		System.arraycopy(hash2, 0, masterKey, SHA1_LENGTH, SHA1_LENGTH);
		System.arraycopy(hash3, 0, masterKey, 2 * SHA1_LENGTH, SHA1_LENGTH);

		System.arraycopy(masterKey, 0, aesKey, 0, 16);
		System.arraycopy(masterKey, 16, aesIv, 0, 16);
		System.arraycopy(masterKey, 32, hashKey, 0, SHA1_LENGTH);

		return (mret);
	}

	/**
	 * Only buildSignedPacket sets a non-zero value, -102.
	 */
	protected int getErrorCode() {
		return errorCode;
	}

	/**
	 * Compares length first, then each byte in order, stopping at the first difference.
	 */
	private boolean bytesEqual(byte[] a1, byte[] a2) {

		int nlen = a1.length;
		if (nlen != a2.length) {
			return (false);
		}

		for (int i = 0; i < nlen; ++i) {
			if (a1[i] != a2[i]) {
				return (false);
			}
		}

		return (true);
	}

	/**
	 * Decrypts with the derived key and IV and returns the full block-sized output, pad bytes
	 * included. Decryption errors come back as CryptoException. Callers read lengths from the
	 * leading fields, so the trailing padding is never consumed.
	 */
	protected byte[] aesDecrypt(byte[] data) throws CryptoException {

		byte[] encryptedData = null;
		byte[] decryptedData = null;
		AesCipher sv = new AesCipher();
		try {
			decryptedData = sv.decrypt(data, aesIv, aesKey);
			if (decryptedData == null) {
				return null;
			}
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
		// The last byte is the pad count. A value above 16 is only logged and the data is returned
		// the same way.
		byte padLength = decryptedData[decryptedData.length - 1];
		if (padLength > 16) {
			DebugLog.logDebug(Asn1Codec.xorDecode(""));
		}
		encryptedData = decryptedData;
		return encryptedData;
	}

	/**
	 * Another header-only request, byte for byte the same as buildBareRequest.
	 */
	protected byte[] buildEmptyRequest() throws IOException, CryptoException,
			Exception {
		byte[] headerBuffer = buildHeader();

		return codec.encryptRecord(headerBuffer);

	}
}
