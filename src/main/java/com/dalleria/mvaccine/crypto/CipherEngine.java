package com.dalleria.mvaccine.crypto;

public class CipherEngine {
	private static RsaKeyData sessionKey;
	public byte[] plainText;
	SignedMessage tag;
	public Asn1Codec codec;
	private byte[] seedKey;
	private byte[] nonceKey;	
	public long elapsedMillis = 0;
    int enabled;
	
	/**
	 * decrypt the content key of the packet with the loaded private key into seedKey
	 * @return read size
	 * @throws CryptoException
	 */
	public int loadSessionKey(byte[] buf, int offset)
			throws CryptoException
	{
		DecodedBlock tlv = codec.decodeOctetString(buf, offset);
		int i = offset + tlv.consumed;
		if (sessionKey == null) {
			throw new CryptoException(BigKeyParser.decodeText(""));
		}
		seedKey = new IntArrays().recover(sessionKey, tlv.data);
		return i - offset;
	}

	
	/**
	 * parse an enveloped packet and decrypt its content.
	 * @return decrypted data
	 * @throws CryptoException
	 */
	public byte[] decryptBlock(byte[] buf)
			throws CryptoException
	{
		int pos = 0;
		DecodedBlock tlv = codec.readHeader(buf, pos);//sequence
		pos = tlv.consumed;
		pos += measureVersionTag(buf, pos);
		tlv = codec.decodeContext(buf, pos);
		if (tlv.flags != 0) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		pos += tlv.consumed;
		skipBlock(buf, pos);
		return this.plainText;
	}

	/**
	 * parse the enveloped content: version, recipient block and encrypted content.
	 * @return read size
	 * @throws CryptoException
	 */
	public int skipBlock(byte[] buf, int offset) throws CryptoException {
		int pos = offset + codec.readHeader(buf, offset).consumed;
		pos += expectTag(buf, pos, 0);
		pos += measureSignedBlock(buf, pos);
		return pos + measureSignedHeader(buf, pos) - offset;
	}

	/**
	 * decrypt the encrypted content and strip its padding into plainText.
	 * @return size of the content header
	 * @throws CryptoException
	 */
	public int decryptPayload(byte[] buf, int offset) throws CryptoException {
		
		DecodedBlock tlv = codec.decodeContext(buf, offset);//encrypted data
		int pos = offset + tlv.consumed;
		AesCipher aes = new AesCipher();
		byte[] encrypted = new byte[tlv.length];
		System.arraycopy(buf, pos, encrypted, 0, tlv.length);
		byte[] plainText = aes.decrypt(encrypted, nonceKey, seedKey); // decrypted data, with padding.
		int pad = plainText[(plainText.length - 1)] & 0xFF;
		if (pad > 16) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		this.plainText = new byte[plainText.length - pad];
		System.arraycopy(plainText, 0, this.plainText, 0, plainText.length - pad);
		return pos - offset;
	}

	/**
	 * pad and encrypt the data, then wrap it in a context tag
	 * @return encoded data
	 * @throws CryptoException
	 */
	public byte[] encryptPadded(byte[] data) throws CryptoException {
		int padLen = 16 - (data.length % 16);
		byte[] paddedMessage = new byte[data.length + padLen];
		
		// move the data to the new buffer
		System.arraycopy(data, 0, paddedMessage, 0, data.length);
		//copy the padding(the value of each padding byte is the total number of padding bytes added.) to the buffer 
		for (int i = data.length; i < paddedMessage.length; i++) { 
			paddedMessage[i] = (byte) padLen;
		}
						
		AesCipher aes = new AesCipher();
						
		byte[] encryptedPaddedMessage = aes.encrypt(paddedMessage, nonceKey, seedKey);
		
		return this.codec.encodeContextPrimitive(encryptedPaddedMessage, (byte) 0);		
	}

	
	/**
	 * generate a new IV and build the cipher algorithm block (header + IV)
	 */
	public byte[] buildKeyBlock() {
		final byte[] tag = Asn1Headers.CONTENT_CIPHER;
		nonceKey = new KeystreamGenerator().generate(16);

		final byte[] iv = codec.encodeOctetString(nonceKey); //content data.

		//concatenate the tag and the content
		final byte[] buffer = new byte[tag.length + iv.length];
		System.arraycopy(tag, 0, buffer, 0, tag.length);
		System.arraycopy(iv, 0, buffer, tag.length + 0, iv.length);
		
		return codec.encodeSequence(buffer);
	}

	

	/**
	 * build the encrypted content block: content type + cipher block + encrypted data
	 */
	public byte[] buildEncryptedBlock(byte[] data)
			throws CryptoException {
		final byte[] tag = Asn1Headers.DATA_TYPE;		
		final byte[] key = buildKeyBlock();
		
		//encrypt data
		final byte[] paddedMessage = encryptPadded(data);
		
		//join the 3 blocks here.
		final byte[] buffer = new byte[tag.length + key.length + paddedMessage.length];
		
		System.arraycopy(tag, 0, buffer, 0, tag.length);
		
		int offset = tag.length + 0;
		System.arraycopy(key, 0, buffer, offset, key.length);
		
		offset += key.length;
		System.arraycopy(paddedMessage, 0, buffer, offset, paddedMessage.length);
		
		return codec.encodeSequence(buffer);
	}

	/**
	 * parse the recipient block
	 * @param buf
	 * @param offset
	 * @return read size
	 * @throws CryptoException
	 */
	public int measureSignedBlock(byte[] buf, int offset) throws CryptoException {
		DecodedBlock tlv = codec.decodeSet(buf, offset);
		int pos = offset + tlv.consumed;
		pos += measureRecord(buf, pos);
		return pos - offset;
	}
	
	/**
	 * parse the encrypted content block
	 * @param buf
	 * @param offset
	 * @return read size
	 * @throws CryptoException
	 */
	public int measureSignedHeader(byte[] buf, int offset) throws CryptoException {
		DecodedBlock header = codec.readHeader(buf, offset);//sequence
		int pos = offset + header.consumed;		
		if (codec.compareRegion(buf, pos, Asn1Headers.DATA_TYPE, 0,  Asn1Headers.DATA_TYPE.length ) != 0) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		pos += Asn1Headers.DATA_TYPE.length;
		
		pos += readNonceKey(buf, pos);
		pos += decryptPayload(buf, pos);
		return pos - offset;
	}
	
	/**
	 * parse the cipher algorithm block(iv)
	 * @param buf
	 * @param offset
	 * @return read size
	 * @throws CryptoException
	 */
	public int readNonceKey(byte[] buf, int offset) throws CryptoException {
		
		DecodedBlock header = codec.readHeader(buf, offset);
		int pos = offset + header.consumed;		
		
		if (codec.compareRegion(buf, pos, Asn1Headers.CONTENT_CIPHER, 0, Asn1Headers.CONTENT_CIPHER.length) != 0) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		pos += Asn1Headers.CONTENT_CIPHER.length;
		
		DecodedBlock tlv = codec.decodeOctetString(buf, pos);
		pos += tlv.consumed;
		this.nonceKey = new byte[tlv.length];
		System.arraycopy(tlv.data, 0, this.nonceKey, 0, tlv.length);					
		
		return pos - offset;
	}
	
	/**
	 * parse a recipient record
	 * @param buf
	 * @param offset
	 * @return read size
	 * @throws CryptoException
	 */
	public int measureRecord(byte[] buf, int offset) throws CryptoException {
		DecodedBlock header = codec.readHeader(buf, offset);
		
		int pos = offset + header.consumed;
		
		pos += expectTag(buf, pos, 0);
		
		pos += readDataLength(buf, pos);
		
		if (codec.compareRegion(buf, pos, Asn1Headers.RSA_ALGORITHM, 0, Asn1Headers.RSA_ALGORITHM.length) != 0) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		pos += Asn1Headers.RSA_ALGORITHM.length;
		pos += loadSessionKey(buf, pos);
		return pos - offset;
	}
	
	/**
	 * check the content type header
	 * @param buf
	 * @param offset
	 * @return read size
	 * @throws CryptoException
	 */
	public int measureVersionTag(byte[] buf, int offset) throws CryptoException {
		if (codec.compareRegion(buf, offset, Asn1Headers.ENVELOPED_DATA, 0, Asn1Headers.ENVELOPED_DATA.length) != 0) {
			throw new CryptoException(BigKeyParser.decodeText(""));
		}
		return offset + Asn1Headers.ENVELOPED_DATA.length - offset;
	}
	

	/**
	 * assemble the signed packet and wrap it with its content type header
	 * @param content
	 * @param certificate
	 * @param privateKey
	 * @return message
	 * @throws CryptoException
	 */
	public byte[] assembleEnvelope(byte[] content, byte[] certificate, byte[] privateKey)
			throws CryptoException
	{
		byte[] tag = Asn1Headers.SIGNED_DATA;
		byte[] data = assemblePacket(content, certificate, privateKey);
		data = this.codec.encodeContextPrimitive(data, (byte) 0);
		
		int totalLen = 0 + tag.length + data.length;
		byte[] buffer = new byte[totalLen];
		
		int offset = 0;

		System.arraycopy(tag, 0, buffer, offset, tag.length);
		
		offset += tag.length;

		System.arraycopy(data, 0, buffer, offset, data.length);
				
		return codec.encodeSequence(buffer);
	}

	/**
	 * decrypt the private key with the passphrase and build the signed packet
	 * @return message
	 * @throws CryptoException
	 */
	public byte[] encryptWithPassphrase(byte[] data, byte[] certificate, byte[] encryptedKey, String passphrase)
			throws CryptoException
	{
		byte[] password = passphrase.getBytes();
		if (data == null) {
			throw new CryptoException(BigKeyParser.decodeText(""));
		}
		if (certificate == null) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		if (encryptedKey == null) {
			throw new CryptoException(BigKeyParser.decodeText(""));
		}
		EnvelopeValidator validator = new EnvelopeValidator();
		long start = System.currentTimeMillis();
		byte[] privateKey = validator.decrypt(encryptedKey, password);
		elapsedMillis = System.currentTimeMillis() - start;
		tag = validator.getResult();
		return assembleEnvelope(data, certificate, privateKey);
	}

	public int expectTag(byte[] buf, int offset, int expected)
			throws CryptoException
	{
		DecodedBlock tlv = codec.decodeInteger(buf, offset);
		if (tlv.tag != expected) {
			throw new CryptoException(BigKeyParser.decodeText(""));
		}
		return tlv.consumed + offset - offset;
	}
	
	/**
	 * assemble the signer block: version, certificate info, algorithms and signature
	 * @param content
	 * @param certificate
	 * @param privateKey
	 * @return dataBuffer
	 * @throws CryptoException
	 */
	public byte[] assembleGroupEnvelope(byte[] content, byte[] certificate, byte[] privateKey)
			throws CryptoException
	{
			byte[] version = versionHeader();//version tag
			byte[] keyInfo = encodeKeyInfo(certificate);
			byte[] tag = Asn1Headers.DIGEST_ALGORITHM;
			byte[] algorithm = Asn1Headers.RSA_ALGORITHM;
			byte[] data = decryptWithKey(content, privateKey);
			
			int offset = 0;
			int totalLen = offset							
							+ version.length
							+ keyInfo.length
							+ tag.length
							+ algorithm.length
							+ data.length;
			final byte[] buffer = new byte[totalLen];
			
			System.arraycopy(version, 0, buffer, offset, version.length);
			
			offset += version.length;						
			
			System.arraycopy(keyInfo, 0, buffer, offset, keyInfo.length);
			
			offset += keyInfo.length;
			System.arraycopy(tag, 0, buffer, offset, tag.length);
			
			offset += tag.length;
			System.arraycopy(algorithm, 0, buffer, offset, algorithm.length);
			
			offset += algorithm.length;
			System.arraycopy(data, 0, buffer, offset, data.length);
			
			offset += data.length;
					
			return this.codec.encodeSequence(buffer);
	}

	/**
	 * build the enveloped content for the certificate's owner
	 * @param data
	 * @param certificate
	 * @return tag (0) + recipient block + encrypted data block
	 * @throws CryptoException
	 */
	public byte[] assembleKeyedBlock(byte[] data, byte[] certificate)
			throws CryptoException
	{
		final byte[] tag = makeHeader(0);
		final byte[] key = wrapEncoded(certificate);
		final byte[] encryptedData = buildEncryptedBlock(data);
		
		//join
		final byte[] buffer = new byte[tag.length + key.length + encryptedData.length];
		System.arraycopy(tag, 0, buffer, 0, tag.length);
		int offset = tag.length + 0;
		System.arraycopy(key, 0, buffer, offset, key.length);
		System.arraycopy(encryptedData, 0, buffer, offset + key.length, encryptedData.length);
		
		return codec.encodeSequence(buffer);
	}

	/**
	 * encrypt data for the certificate's owner and wrap it with its content type header
	 * @return encrypted packet
	 * @throws CryptoException
	 */
	public byte[] wrapEncrypted(byte[] data, byte[] certificate) throws CryptoException {
		if (data == null) {
			throw new CryptoException(BigKeyParser.decodeText(""));
		}
		if (certificate == null) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		final byte[] tag = Asn1Headers.ENVELOPED_DATA;
		final byte[] block = assembleKeyedBlock(data, certificate);
		final byte[] content = codec.encodeContextPrimitive(block, (byte) 0);
		
		final byte[] buffer = new byte[tag.length + content.length];
		System.arraycopy(tag, 0, buffer, 0, tag.length);
		System.arraycopy(content, 0, buffer, tag.length, content.length);
		
		return codec.encodeSequence(buffer);
	}

	/**
	 * [Tag]+[Content]
	 * @return recipient record wrapped in a set
	 */
	public byte[] wrapEncoded(byte[] data) throws CryptoException { 
		byte[] buf = wrapMessage(data);
		return codec.encodeSetOf(buf);
	}
	
	/**
	 * build a recipient record
	 * @param data
	 * @return tag (0) + certificate info + algorithm + encrypted content key
	 * @throws CryptoException
	 */
	public byte[] wrapMessage(byte[] data) throws CryptoException {
		final byte[] tag = makeHeader(0);
		final byte[] key = encodeKeyInfo(data);
		final byte[] algorithm = Asn1Headers.RSA_ALGORITHM;
		final byte[] encryptedKey = wrapWithBigKey(data);
		
		//join the 4 blocks here
		final byte[] buffer = new byte[tag.length + key.length + algorithm.length
				+ encryptedKey.length];
		
		System.arraycopy(tag, 0, buffer, 0, tag.length);
		int offset = tag.length + 0;
		System.arraycopy(key, 0, buffer, offset, key.length);

		offset += key.length;
		System.arraycopy(algorithm, 0, buffer, offset, algorithm.length);

		offset += algorithm.length;
		System.arraycopy(encryptedKey, 0, buffer, offset, encryptedKey.length);

		offset += encryptedKey.length;
		return codec.encodeSequence(buffer);
	}

	/**
	 * generate a new content key and encrypt it with the certificate's public key
	 * @return encrypted content key as octet string
	 * @throws CryptoException
	 */
	public byte[] wrapWithBigKey(byte[] certificate)
			throws CryptoException
	{
		seedKey = new KeystreamGenerator().generate(16);
		MessageText cert = new MessageText(certificate);
		BigKeyParser publicKey = cert.getKeyParser();
		byte[] encryptedKey = new IntArrays().encrypt(publicKey, seedKey);
		return codec.encodeOctetString(encryptedKey);
	}

	public void setPublicKey(byte[] key) throws CryptoException {
		sessionKey = new RsaKeyData(key);
	}
	/**
	 * append the version information tag(1 as version)
	 * @return Information (0x02) + Information (0x01) + Version Data
	 */
	public byte[] versionHeader(){
		return makeHeader(1);
	}
	
	/**
	 * assemble the signer block and wrap it in a set
	 * @param content
	 * @param certificate
	 * @param privateKey
	 * @return dataBuffer
	 * @throws CryptoException
	 */
	public byte[] encryptAndEncode(byte[] content, byte[] certificate, byte[] privateKey)
			throws CryptoException
	{
		return codec.encodeSetOf(assembleGroupEnvelope(content, certificate, privateKey));
	}
	

	public int measureEncodedLength(byte[] buf, int offset)
			throws CryptoException
	{
		DecodedBlock tlv = codec.decodeInteger(buf, offset);
		
		int pos = offset + tlv.consumed;
		
		int len = pos - offset;
		
		return len;
	}
	
	public int readTagValue(byte[] buf, int offset) throws CryptoException
	{
		DecodedBlock tlv = codec.decodeInteger(buf, offset);
		
		return tlv.tag;
	}
	
	public int readDataLength(byte[] buf, int offset) throws CryptoException
	{
		DecodedBlock header = codec.readHeader(buf, offset);
		
		int pos = offset + header.consumed;
		pos += header.length;
		int len = pos - offset;
		
		return len;
	}

	/**
	 * build the signed content: version, digest algorithms, content, optional certificate and signer block
	 * @param content
	 * @param certificate
	 * @param privateKey
	 * @return dataBuffer
	 * @throws CryptoException
	 */
	public byte[] assemblePacket(byte[] content, byte[] certificate, byte[] privateKey)
			throws CryptoException
	{
		final byte[] version = versionHeader();//version tag
		final byte[] tag = buildPrefix();
		final byte[] pkg = buildPayloadBlock(content);
		final byte[] data = this.enabled != 0 ?  codec.encodeContextPrimitive(certificate, (byte) 0) : null;
		final byte[] encryptedData = encryptAndEncode(content, certificate, privateKey);
		
		//calc addditional offsets
		final int offset2 = (this.enabled != 0) ? data.length : 0;
		
		//merge the values
		int len = 0 + version.length + tag.length + pkg.length + offset2 + encryptedData.length;
		final byte[] buffer = new byte[len];
		int offset = 0;
		System.arraycopy(version, 0, buffer, offset, version.length);
		
		offset += version.length;		
		System.arraycopy(tag, 0, buffer, offset, tag.length);
		
		offset += tag.length;		
		System.arraycopy(pkg, 0, buffer, offset, pkg.length);
		
		offset += pkg.length;	
		if(offset2 != 0){
			System.arraycopy(data, 0, buffer, offset, data.length);
			offset += data.length;
		}
				
		System.arraycopy(encryptedData, 0, buffer, offset, encryptedData.length);
		return this.codec.encodeSequence(buffer);
	}

	/**
	 * apply the RSA private key to the data
	 * @param content
	 * @param privateKey
	 * @return result as octet string
	 * @throws CryptoException
	 */
	public byte[] decryptWithKey(byte[] content, byte[] privateKey)
			throws CryptoException
	{
		RsaKeyData key = new RsaKeyData(privateKey); //RSA private key
		byte[] signature = new IntArrays().sign(key, content);
		return codec.encodeOctetString(signature);
	}

	/**
	 * build the content block: content type + [0] octet string
	 * @param content
	 * @return encoded block
	 */
	public byte[] buildPayloadBlock(byte[] content) {
		final byte[] tag = Asn1Headers.DATA_TYPE;
		final byte[] octetString = codec.encodeOctetString(content);//apply the length tag
		final byte[] taggedContent = codec.encodeContextPrimitive(octetString, (byte) 0);

		//concatenate the tag and the content
		final byte[] buffer = new byte[tag.length + taggedContent.length];
		System.arraycopy(tag, 0, buffer, 0, tag.length);
		System.arraycopy(taggedContent, 0, buffer, tag.length + 0, taggedContent.length);

		return codec.encodeSequence(buffer);
	}

	public byte[] buildPrefix() {
		final byte[] tag = Asn1Headers.DIGEST_ALGORITHM;
		
		final byte[] buffer = new byte[tag.length + 2];
		buffer[0] = 49;
		buffer[1] = 11;
		System.arraycopy(tag, 0, buffer, 2, tag.length);
		
		return buffer;
	}

	/**
	 *	create version information (0x02 0x01 <int>) tag 
	 * @param version
	 * @return tag type + length + version byte
	 */
	public byte[] makeHeader(int version) {
		final byte[] buffer = new byte[3];
		buffer[0] = 2;
		buffer[1] = 1;
		buffer[2] = (byte) version;

		return buffer;
	}

	/**
	 * @return certificate info sequence
	 */
	public byte[] encodeKeyInfo(byte[] certificate) throws CryptoException {
		MessageText cert = new MessageText(certificate);
		byte[] firstPayload = cert.firstPayload;
		byte[] messageType = cert.getMessageType();
		byte[] buffer =
					new byte[firstPayload.length + messageType.length];
		System.arraycopy(firstPayload, 0, buffer, 0, firstPayload.length);
		System.arraycopy(messageType, 0, buffer, firstPayload.length, messageType.length);
		return codec.encodeSequence(buffer);
	}

	public CipherEngine() {
		this.codec = new Asn1Codec();
		
		this.seedKey = null;
		this.nonceKey = null;
		this.enabled = 1;
	}

	public void enable() {
		this.enabled = 1;
	}

	public void disable() {
		this.enabled = 0;
	}

	public SignedMessage getTag() throws CryptoException {
		SignedMessage tag = this.tag;
		if (tag == null) {
			throw new CryptoException(BigKeyParser.decodeText(""));
		}
		return tag;
	}
}
