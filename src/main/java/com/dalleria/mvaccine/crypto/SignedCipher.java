package com.dalleria.mvaccine.crypto;

import java.io.IOException;

public final class SignedCipher extends CipherEngine
{

	/**
	 * build the packet from the plain text and the signed block
	 * @param plainText 
	 * @param cert
	 * @param key
	 * @param passphrase
	 * @param mode
	 * @return [<01> + length + plainText] + [length + signed block]
	 * @throws CryptoException
	 */
	public byte[] encryptPacket(byte[] plainText, byte[] cert, byte[] key, String passphrase, String mode)
			throws IOException, CryptoException
	{
		byte[] certData = cert;
		PacketBuilder packetBuilder = new PacketBuilder();
		EnvelopeValidator validator = new EnvelopeValidator();
		validator.decrypt(key, passphrase.getBytes());
		tag = validator.getResult();
		
		byte[] ciphertextData = packetBuilder.buildPacket(certData, tag, mode);
		byte[] plainTextTLV = new byte[plainText.length + 5 + ciphertextData.length];
		int offset = 0;
		
		plainTextTLV[offset] = 1;
		offset++;
		
		plainTextTLV[offset] = ((byte) (plainText.length >>> 8 & 0xFF));
		offset++;
		
		plainTextTLV[offset] = ((byte) (plainText.length & 0xFF));
		offset++;
		
		System.arraycopy(plainText, 0, plainTextTLV, offset, plainText.length);
		offset += plainText.length;
		
		plainTextTLV[offset] = ((byte) (ciphertextData.length >>> 8 & 0xFF));
		offset++;
		
		plainTextTLV[offset] = ((byte) (ciphertextData.length & 0xFF));
		offset++;
		System.arraycopy(ciphertextData, 0, plainTextTLV, offset, ciphertextData.length);
		
		return plainTextTLV;
	}

	/**
	 * load and decrypt the private key from the key directory, once per process.
	 * @param configPath
	 * @param passphrase
	 * @throws IOException
	 * @throws CryptoException
	 */
	public SignedCipher(String configPath, String passphrase)
			throws IOException, CryptoException
	{
		if (initialized) {
			return;
		}
		
		byte[] data = FileUtils.readFile(configPath + basePath + KEY_FILE_NAME); //read the encrypted private key from the key directory 
		EnvelopeValidator validator = new EnvelopeValidator();
				
		byte[] key = validator.decryptString(data, passphrase);
		if(key == null)
			throw new CryptoException(ErrorMessages.message(""));
		
		setPublicKey(key);
		initialized = true;
	}
	
	/**
	 * load and decrypt the private key from the given file, once per process.
	 * @param configPath
	 * @param keyPath
	 * @param passphrase
	 * @throws IOException
	 * @throws CryptoException
	 */
	public SignedCipher(String configPath, String keyPath, String passphrase)
			throws IOException, CryptoException
	{
		if (initialized) {
			return;
		}
		
		byte[] data = FileUtils.readFile(keyPath);
		EnvelopeValidator validator = new EnvelopeValidator();
				
		byte[] key = validator.decryptString(data, passphrase);
		if(key == null)
			throw new CryptoException(ErrorMessages.message(""));
		
		
		setPublicKey(key);
		initialized = true;
	}


	/**
	 * @param plainText
	 * @param path
	 * @param passphrase
	 * @return encrypted packet in hexadecimal string
	 * @throws CryptoException
	 */
	public String encryptToString(byte[] plainText, String path, String passphrase)
			throws IOException, CryptoException
	{
		return HexCodec.toLowerHex(encryptWithDirPassphrase(plainText, path, passphrase));
	}

	/**
	 * @param plainText
	 * @param key
	 * @param salt
	 * @param passphrase
	 * @return encrypted packet in hexadecimal string
	 * @throws CryptoException
	 */
	public String encryptToHexWithCert(byte[] plainText, byte[] key, byte[] salt, String passphrase)
			throws CryptoException
	{
		return HexCodec.toLowerHex(encryptWithCertificate(plainText, key, salt, passphrase));
	}


	/**
	 * @param data
	 * @return decrypted content of the packet
	 * @throws CryptoException
	 */
	public byte[] encryptData(byte[] data) throws CryptoException
	{
		if (data == null) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		return decryptBlock(data);
	}
	
	public byte[] encryptFromHex(String data) throws CryptoException
	{
		return encryptData(HexCodec.parseHex(data));
	}
	

	/**
	 * @param key
	 * @param passphrase
	 * @throws CryptoException
	 * @return encrypted packet
	 */	
	public byte[] encryptWithKey(byte[] key, byte[] passphrase) throws CryptoException
	{
		return wrapEncrypted(key, passphrase);
	}
	
	/**
	 * @param plainText
	 * @param key
	 * @param salt
	 * @param passphrase
	 * @return encrypted packet
	 * @throws CryptoException
	 */
	
	public byte[] encryptWithCertificate(byte[] plainText, byte[] key, byte[] salt, String passphrase) throws CryptoException
	{	
		return encryptWithPassphrase(plainText, key, salt, passphrase);
	}
	
	/**
	 * read the certificate and the private key from the directory and build the packet
	 * @param plainText
	 * @param path
	 * @param passphrase
	 * @return encrypted packet
	 * @throws IOException
	 * @throws CryptoException
	 */
	public byte[] encryptWithDirPassphrase(byte[] plainText, String path, String passphrase)
			throws IOException, CryptoException
	{
		String keyPath = path + "/" + CERT_FILE_NAME;
		String keyType = path + "/" + KEY_FILE_NAME;

		byte[] key = FileUtils.readFile(keyPath);
		byte[] salt = FileUtils.readFile(keyType);
				
		return encryptWithPassphrase(plainText, key, salt, passphrase);
	}

	/**
	 * @param plainText
	 * @param certPath
	 * @param passphrase
	 * @return encrypted packet in base64 string
	 * @throws IOException
	 * @throws CryptoException
	 */
	
	public String encryptWithDirToPlainString(byte[] plainText, String certPath, String passphrase)
			throws IOException, CryptoException
	{
		return new String(Base64Codec.encode(encryptWithDirPassphrase(plainText, certPath, passphrase)));
	}

	/**
	 * @param data
	 * @param contentEncryptionAlgorithmIdentifier
	 * @return encrypted packet in base64 string
	 * @throws CryptoException
	 */
	
	public String encryptToPlainString(byte[] data, byte[] contentEncryptionAlgorithmIdentifier) throws CryptoException
	{
		return new String(Base64Codec.encode(wrapEncrypted(data, contentEncryptionAlgorithmIdentifier)));
	}
	
	/**
	 * @param plainText
	 * @param path
	 * @param passphrase
	 * @return dataBuffer
	 * @throws IOException
	 * @throws CryptoException
	 */
	
	public byte[] encryptWithDir(byte[] plainText, String path, String passphrase)
			throws IOException, CryptoException
	{
		return signWithCertDir(plainText, path, passphrase, null);
	}

	/**
	 * read the certificate and the private key from the directory and build the packet
	 * @param plainText
	 * @param path
	 * @param passphrase
	 * @param mode
	 * @return dataBuffer
	 * @throws IOException
	 * @throws CryptoException
	 */
	public byte[] signWithCertDir(byte[] plainText, String path, String passphrase, String mode)
			throws IOException, CryptoException
	{
		byte[] cert = FileUtils.readFile(path + "/" + CERT_FILE_NAME);
		byte[] key = FileUtils.readFile(path + "/" + KEY_FILE_NAME);
		
		return encryptPacket(plainText, cert, key, passphrase, mode);
	}
	
	/**
	 * @param plainText
	 * @param certPath
	 * @param keyPath
	 * @param passphrase
	 * @return encrypted packet in hexadecimal string
	 * @throws IOException
	 * @throws CryptoException
	 */
	public String encryptToHexWithPaths(byte[] plainText, String certPath, String keyPath, String passphrase)
			throws IOException, CryptoException
	{
		return HexCodec.toLowerHex(encryptWithEncodedPaths(plainText, certPath, keyPath, passphrase));
	}

	/**
	 * @param plainText
	 * @param certPath
	 * @param keyPath
	 * @param passphrase
	 * @return encrypted packet in base64 string
	 * @throws IOException
	 * @throws CryptoException
	 */
	public String encryptToPlainStringWithPaths(byte[] plainText, String certPath, String keyPath, String passphrase)
			throws IOException, CryptoException
	{
		return new String(Base64Codec.encode(encryptWithEncodedPaths(plainText, certPath, keyPath, passphrase)));
	}
	
	/**
	 * @param plainText
	 * @param key
	 * @param salt
	 * @param passphrase
	 * @return encrypted packet in base64 string
	 * @throws CryptoException
	 */
	public String encryptToPlainStringWithCert(byte[] plainText, byte[] key, byte[] salt, String passphrase)
			throws CryptoException
	{
		return new String(Base64Codec.encode(encryptWithCertificate(plainText, key, salt, passphrase)));
	}
	
	/**
	 * @param data
	 * @param contentEncryptionAlgorithmIdentifier
	 * @return encrypted packet in hexadecimal string
	 * @throws CryptoException
	 */
	
	public String encryptToBase64(byte[] data, byte[] contentEncryptionAlgorithmIdentifier) throws CryptoException
	{
		return HexCodec.toLowerHex(wrapEncrypted(data, contentEncryptionAlgorithmIdentifier));
	}
	
	/**
	 * @param paramArrayOfByte hexadecimal packet
	 * @return decrypted content of the packet
	 * @throws CryptoException
	 */
	
	public byte[] encryptBase64Data(byte[] paramArrayOfByte) throws CryptoException
	{
		byte[] temp = encryptData(HexCodec.parseHex(paramArrayOfByte));
		return temp;
	}
	
	/**
	 * read the certificate and the private key from the given files and build the packet
	 * @param plainText
	 * @param certPath
	 * @param keyPath
	 * @param passphrase
	 * @return encrypted packet
	 * @throws IOException
	 * @throws CryptoException
	 */
	public byte[] encryptWithEncodedPaths(byte[] plainText, String certPath, String keyPath, String passphrase)
			throws IOException, CryptoException
	{
		byte[] key = FileUtils.readFile(certPath);
		byte[] salt = FileUtils.readFile(keyPath);
		
		return encryptWithPassphrase(plainText, key, salt, passphrase);
	}

	public SignedCipher() {
	}


	static final String KEY_FILE_NAME = "signPri.key";
	static final String CERT_FILE_NAME = "signCert.der";
	static final String basePath = System.getProperty(SignedMessage.xorDecode(""));
	static boolean initialized = false;
}
