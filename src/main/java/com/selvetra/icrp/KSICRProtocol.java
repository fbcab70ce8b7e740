/*
 * Runs certificate export and import exchanges with one server over ServerConnection sockets,
 * returning each outcome as a Hashtable with a CODE and a MESSAGE and, for a successful import,
 * certificate and key bytes. export1 and export2 build an index and an S1 or S2 request, send it
 * and parse the reply. import1 and import2 follow the same path with R1 and R2 requests. import1
 * must run first, because it stores the random value, SEED IV and secret key that import2 sends
 * and that receiveResponse uses to decrypt the R2 body. Each operation opens its own connection
 * and closes it before returning, and failures become error codes rather than thrown exceptions.
 */
package com.selvetra.icrp;

import android.content.Context;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSUtil;
import com.selvetra.ks.ServerConnection;
import com.selvetra.ks.ConnectionException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class KSICRProtocol extends ProtocolBase {

	/**
	 * Set by import1 from the seed data and sent again in the R2 request, so both requests carry
	 * the same value.
	 */
	private byte[] randomValue = null;
	/**
	 * The USERRANDOMVALUE string from import1, returned to the caller as RANDOMNUMBER once R1
	 * succeeds.
	 */
	public String randomNumber = null;
	/**
	 * Start as zeroed 16-byte arrays, are replaced by import1, and are used to decrypt the R2
	 * response body.
	 */
	private byte[] seedIv = new byte[16];
	private byte[] seedSecretKey = new byte[16];
	/**
	 * Five zero bytes whenever the caller gives none.
	 */
	private byte[] clientInfo = null;

	private String host = null;
	private int port = 0;
	
	/**
	 * One connection per operation; kept as fields so close() can still shut them.
	 */
	ServerConnection import1Connection = null;
	ServerConnection import2Connection = null;
	ServerConnection exportConnection = null;
	
	/**
	 * clientInfo defaults to five zero bytes and signMode keeps its inherited value.
	 */
	public KSICRProtocol(String host, int port) {
		this.host = host;
		this.port = port;
		this.clientInfo = new byte[5];
	}
	
	public KSICRProtocol(String host, int port, byte[] clientInfo) {
		this.host = host;
		this.port = port;
		if(clientInfo == null) {
			this.clientInfo = new byte[5];
		} else {
			this.clientInfo = clientInfo;
		}
	}
	
	/**
	 * signMode is inherited and later picks request type 2 or 3 in export2.
	 */
	public KSICRProtocol(String host, int port, byte[] clientInfo, boolean signMode) {
		this.host = host;
		this.port = port;
		this.signMode = signMode;
		if(clientInfo == null) {
			this.clientInfo = new byte[5];
		} else {
			this.clientInfo = clientInfo;
		}
	}
	
	/**
	 * Reads a 44-byte header, checks that its type is R1, R2, S1 or S2, reads a body of the length
	 * the header gives, and takes CODE and MESSAGE from that raw body. For R2 alone the body is
	 * then decrypted with seedIv and seedSecretKey: SC201 adds CERT and KEY, and SC203 adds KMCERT
	 * and KMKEY as well. Any other code yields only CODE and MESSAGE, and each failed step returns
	 * at once with its own code (NT301, PT202, PT205, PT206 or PT201).
	 */
	private Hashtable receiveResponse(ServerConnection connection) {
		
		byte[] prefixHeader = new byte[44];  // Header Prefix
		Hashtable responseData = new Hashtable();
		int length = 0;
		byte[] sizeBody = null;
		byte[] body = null;

		try {
			connection.readHeader(prefixHeader);
		} catch (IOException e) {
			e.printStackTrace();
			responseData.put("CODE", "NT301");
			responseData.put("MESSAGE", "Data receiving is fail");
			return responseData;
		}
		
		String type = pickType(prefixHeader);
		if(!(type.equals("R1") || type.equals("R2") || type.equals("S1") || type.equals("S2"))) { 
			responseData.put("CODE", "PT202");
			responseData.put("MESSAGE", "Invalid type");
			return responseData;
		}
		
		try {
			length = pickLength(prefixHeader);
		} catch (KSICRProtocolException e) {
			e.printStackTrace();
			responseData.put("CODE", "PT205");
			responseData.put("MESSAGE", "Picking length fail");
			return responseData;
		}

		// The array size comes straight from the header, so the body read takes exactly the bytes
		// that the header announces.
		sizeBody = new byte[length];

		try {
			connection.readBody(sizeBody);
		} catch (IOException e) {
			e.printStackTrace();
			responseData.put("CODE", "NT301");
			responseData.put("MESSAGE", "Data receiving is fail");
			return responseData;
		}
		
			
			// CODE and MESSAGE are read before decryption, so even an R2 reply must carry them in
			// clear form.
			String message = pickMessage(sizeBody);
			String code = pickCode(sizeBody);
			responseData.put("CODE", code);
			responseData.put("MESSAGE", message);

			if(type.equals("R2")) {
				
				byte[] cert = null;
				byte[] key = null;
				byte[] kmCert = null;
				byte[] kmKey = null;
				
				if(code.equals("SC201")) {
					
					try {
						body = decrypt(sizeBody, this.seedIv, this.seedSecretKey);
					} catch (KSICRProtocolException e) {
						e.printStackTrace();
						responseData.put("CODE", "PT206");
						responseData.put("MESSAGE", "Picking certPlusKey fail");
						return responseData;
					} catch (KSException e) {
						e.printStackTrace();
						responseData.put("CODE", "PT201");
						responseData.put("MESSAGE", "Decryption fail");
						return responseData;
					}
					
					cert = pickCert(body);
					key = pickKey(body);
					responseData.put("CERT", cert);
					responseData.put("KEY", key);
					
				} else if (code.equals("SC203")) {
					
					try {
						body = decrypt(sizeBody, this.seedIv, this.seedSecretKey);
					} catch (KSICRProtocolException e) {
						e.printStackTrace();
						responseData.put("CODE", "PT206");
						responseData.put("MESSAGE", "Picking certPlusKey fail");
						return responseData;
					} catch (KSException e) {
						e.printStackTrace();
						responseData.put("CODE", "PT201");
						responseData.put("MESSAGE", "Decryption fail");
						return responseData;
					}
					
					cert = pickCert(body);
					key = pickKey(body);
					kmCert = pickKmCert(body);
					kmKey = pickKmKey(body);
					responseData.put("CERT", cert);
					responseData.put("KEY", key);
					responseData.put("KMCERT", kmCert);
					responseData.put("KMKEY", kmKey);
				}
				
			}

		
		
		return responseData;
	}
	
	/**
	 * 서버와 데이터를 주고 받는 통로 즉, connection을 닫도록 합니다.
	 */
	public void close() {
		// Any ConnectionException is ignored; once one close throws, the connections after it in
		// this order are left as they are.
		try {
			if(import1Connection != null) {
				import1Connection.close();
			}
			if(import2Connection != null) {
				import2Connection.close();
			}
			if(exportConnection != null) {
				exportConnection.close();
			}
		} catch (ConnectionException e) {
		}
	}
	
	/**
	 * Builds the index from the given IV and key and sends keyData as an S1 request. The result is
	 * whatever receiveResponse parsed, or PT204, PT200, NT300 or NT302 when an earlier step fails.
	 */
	public Hashtable export1(byte[] seedIv, byte[] secretKey, String keyData) {
		Hashtable result = new Hashtable();
		
		byte[] index = makeIndex(seedIv, secretKey);
		
		byte[] request = null;
		try {
			request = makeRequest("S1", keyData, index);
		} catch (KSICRProtocolException e) {
			result.put("CODE", "PT204");
			result.put("MESSAGE", "Making index fail");
			return result;
		} catch (KSException e) {
			e.printStackTrace();
			result.put("CODE", "PT200");
			result.put("MESSAGE", "Encryption fail");
			return result;
		}
		
		try {
			exportConnection = new ServerConnection(host, port);
		} catch (ConnectionException e) {
			e.printStackTrace();
			result.put("CODE", "NT300");
			result.put("MESSAGE", "Server Connection Fail");
			return result;
		}

		try {
			exportConnection.send(request);
		} catch (IOException e) {
			e.printStackTrace();
			result.put("CODE", "NT302");
			result.put("MESSAGE", "Data Sending is fail");
			try {
				exportConnection.close();
			} catch (ConnectionException e1) {
			}
			return result;
		}

		// The parsed reply replaces the empty result map entirely.
		result = receiveResponse(exportConnection);
		
		try {
			exportConnection.close();
		} catch (ConnectionException e) {
		}
		
		return result;
	}
	
	/**
	 * Sends the certificate and private key as an S2 request named certName, with clientInfo, a
	 * request type and the subject DN. Error handling matches export1.
	 */
	public Hashtable export2(KSCertificate kSCertificate, 
			String certName) {
		Hashtable result = new Hashtable();
		
		byte[] icrpCert = kSCertificate.getCertByteArray();
		byte[] icrpKey = KSCertificateManager.getPri(kSCertificate);
		byte[] index = null;
		byte[] request = null;
		int type = 0;
		
		// 요청 타입: KM 인증서 유무와 서명 모드에 따라 0~3
		if(KSCertificateManager.getKmCert(kSCertificate) == null) {
			// With no KM certificate the index covers only the signing certificate and its key.
			index = makeIndex(icrpCert, icrpKey);

			if(signMode) type = 2;
			else type = 0;
		} else {
			// With a KM certificate present the index also covers that certificate and its private
			// key. For example, a certificate with a KM pair in sign mode gives type 3, and
			// without sign mode type 1.
			index = makeIndex(icrpCert, icrpKey, 
					KSCertificateManager.getKmCert(kSCertificate), 
					KSCertificateManager.getKmPri(kSCertificate));
			
			if(signMode) type = 3;
			else type = 1;
		}
		
		try {
			String dn = kSCertificate.getSubjectDn();
			
			// The DN is encoded with the platform default charset and decoded as UTF-8. On
			// Android, where the default is UTF-8, it comes back unchanged before being encoded as
			// UTF-8 for the request.
			dn = new String(dn.getBytes(),"UTF-8");
			request = makeRequest("S2", certName, clientInfo, type, dn.getBytes("UTF-8"), index);
		} catch (KSICRProtocolException e) {
			result.put("CODE", "PT204");
			result.put("MESSAGE", "Making index fail");
			return result;
		} catch (KSException e) {
			result.put("CODE", "PT200");
			result.put("MESSAGE", "Encryption fail");
			return result;
		} catch (UnsupportedEncodingException e) {
			// The encoding exception is only printed, and the code goes on with request as it
			// stands.
			e.printStackTrace();
		}
		
		try {
			exportConnection = new ServerConnection(host, port);
		} catch (ConnectionException e) {
			result.put("CODE", "NT300");
			result.put("MESSAGE", "Server Connection Fail");
			return result;
		}
		
		try {
			exportConnection.send(request);
		} catch (IOException e) {
			e.printStackTrace();
			result.put("CODE", "NT302");
			result.put("MESSAGE", "Data Sending is fail");
			try {
				exportConnection.close();
			} catch (ConnectionException e1) {
			}
			return result;
		}

		result = receiveResponse(exportConnection);
		
		try {
			exportConnection.close();
		} catch (ConnectionException e) {
		}
		
		return result;
	}
	
	/**
	 * Reads the certificate file for kmCertName. A read error or a null result both end in
	 * KSICRProtocolException.
	 */
	public byte[] getCert(String kmCertName) throws KSICRProtocolException {
		byte[] result = null;
		
		try {
			result = KSUtil.readFile(KSUtil.makeCertFilePath(kmCertName));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(result == null) {
			throw new KSICRProtocolException();
		}
		
		return result;
	}
	
	/**
	 * Works the same way as getCert, but on the key file path.
	 */
	public byte[] getKey(String kmKeyName) throws KSICRProtocolException {
		byte[] result = null;
		
		try {
			result = KSUtil.readFile(KSUtil.makeKeyFilePath(kmKeyName));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(result == null) {
			throw new KSICRProtocolException();
		}
		
		return result;
	}
	
	/**
	 * Fetches fresh seed data, keeps its random value, IV and secret key in fields for import2,
	 * and sends an R1 request. On success it adds RANDOMNUMBER to the reply.
	 */
	public Hashtable import1() {
		Hashtable result = new Hashtable();
		Hashtable seedData = getSeedData();
		
		this.randomValue = getRandomValue(seedData);
		this.randomNumber = ((String) seedData.get("USERRANDOMVALUE"));
		this.seedSecretKey = ((byte[]) seedData.get("SEED_SECRETKEY"));
		this.seedIv = ((byte[]) seedData.get("SEED_IV"));
		
		byte[] request = null;
		try {
			request = makeRequest("R1", this.randomValue, this.clientInfo);
		} catch (KSICRProtocolException e2) {
			result.put("CODE", "NL108");
			result.put("MESSAGE", "\uc778\uc99d\ubc88\ud638\uc0dd\uc131\uc5d0 \ubb38\uc81c\uac00 \uc788\uc5b4, \uc0dd\uc131\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4. \uc778\uc99d\uc11c \uac00\uc838\uc624\uae30 \uc694\uccad\uc131\uacf5\uc744 \uba3c\uc800 \uc218\ud589 \ud558\uc138\uc694.");
			return result;
		}
			
		try {
			import1Connection = new ServerConnection(host, port);
		} catch (ConnectionException e1) {
			result.put("CODE", "NT300");
			result.put("MESSAGE", "Server Connection Fail");
			return result;
		}
		
		try {
			import1Connection.send(request);
		} catch (IOException e) {
			result.put("CODE", "NT302");
			result.put("MESSAGE", "Data Sending is fail");
			try {
				import1Connection.close();
			} catch (ConnectionException e1) {
			}
			return result;
		}

		result = receiveResponse(import1Connection);
		
		// Success here means a code starting with "SC"; both branches close the connection, but
		// only success adds RANDOMNUMBER.
		if(((String) result.get("CODE")).substring(0,2).equals("SC")) {
			result.put("RANDOMNUMBER", this.randomNumber);
		} else {
			try {
				import1Connection.close();
			} catch (ConnectionException e) {
			}
			return result;
		}
		
		try {
			import1Connection.close();
		} catch (ConnectionException e) {
		}
		
		return result;
	}
	
	/**
	 * Sends R2 with the randomValue and clientInfo kept from import1. receiveResponse decrypts the
	 * certificate and keys with the seed stored by that same call.
	 */
	public Hashtable import2() {
		Hashtable result = new Hashtable();
		
		byte[] request = null;
		try {
			request = makeRequest("R2", this.randomValue, this.clientInfo);
		} catch (KSICRProtocolException e1) {
			result.put("CODE", "NL108");
			result.put("MESSAGE", "\uc778\uc99d\ubc88\ud638\uc0dd\uc131\uc5d0 \ubb38\uc81c\uac00 \uc788\uc5b4, \uc0dd\uc131\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4. \uc778\uc99d\uc11c \uac00\uc838\uc624\uae30 \uc694\uccad\uc131\uacf5\uc744 \uba3c\uc800 \uc218\ud589 \ud558\uc138\uc694.");
			return result;
		} 
			
		try {
			import2Connection = new ServerConnection(host, port);
		} catch (ConnectionException e2) {
			result.put("CODE", "NT300");
			result.put("MESSAGE", "Server Connection Fail");
			return result;
		}
		
		try {
			import2Connection.send(request);
		} catch (IOException e) {
			result.put("CODE", "NT302");
			result.put("MESSAGE", "Data Sending is fail");
			try {
				import2Connection.close();
			} catch (ConnectionException e1) {
				e1.printStackTrace();
			}
			return result;
		}

		result = receiveResponse(import2Connection);
		
		// Success is judged by the first letter "S" only, and both branches close the connection,
		// so the result is the same either way.
		if(((String) result.get("CODE")).substring(0,1).equals("S")) {
		} else {
			try {
				import2Connection.close();
			} catch (ConnectionException e) {
			}
			return result;
		}
		
		try {
			import2Connection.close();
		} catch (ConnectionException e) {
		}
		
		return result;
	}
	
	
	/**
	 * 인증서와 Key를 파일로 저장합니다.
	 *
	 * @param 	    certName		저장될 인증서 이름
	 * @param 	    cert			받아온 인증서
	 * @param 	    key			받아온 Key
	 * @param 	    context		 호출한 Activity 또는 Service를 등록해줍니다.
	 * 
	 * @return 저장 결과(true, false)
	 */
	public boolean saveCertAndKey(String certName, 
			byte[] cert, 
			byte[] key, 
			Context context) throws IOException {
		return KSCertificateManager.saveCertAndKey(certName, cert, key, context);
	}
	
	/**
	 * Note the argument order, key before cert, unlike the four-argument overload.
	 */
	public boolean saveCertAndKey(byte[] key, 
			byte[] cert,
			Context context) throws IOException {
		return KSCertificateManager.saveCertAndKey(key, cert, context);
	}
	
	/**
	 * Saves the signing pair together with the KM certificate and key, as returned for SC203.
	 */
	public boolean saveCertAndKey(
			byte[] cert,
			byte[] key, 
			byte[] kmcert,
			byte[] kmkey, 
			Context context) throws IOException {
		return KSCertificateManager.saveCertAndKey_Sign_Km(cert, key, kmcert, kmkey, context);
	}

}
