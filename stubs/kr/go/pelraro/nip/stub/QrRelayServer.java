/*
 * Stand-in for the HTTPS relay that com.selvetra.qrrelay.QRRelay posts to (the URL comes from the
 * QR payload). HTTPS on 127.0.0.1 with the key in stubs/qrrelay-server.p12 (its certificate, for 127.0.0.1 and localhost, is in
 * the app's trust store asset qrrelay_truststore.bks, password qwer1234). POST form auth_num, os_info;
 * answers "APP0000\t<hex of SEED-CBC(zero IV, QR key, [u16 len][cert][u16 len][key] + padding)>"
 * for a certificate the exporting device put up (offer), else "APP1001\t<message>".
 * offer also makes the QR text in the stand-in's own format (see com.selvetra.ks.KSNative):
 * Base64 of SEED-CBC(zero IV, KSNative.QR_KEY, [1 0 0][len][url][len][auth_num][len][QR key] + padding).
 */
package kr.go.pelraro.nip.stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.selvetra.ks.KSNative;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class QrRelayServer
{
	/** auth_num -> reply body */
	private final Map<String, String> offers = new HashMap<String, String>();
	/** os_info of the last request */
	public volatile String lastOsInfo;
	private final HttpsServer server;

	public QrRelayServer(String keyStoreFile) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] password = "qwer1234".toCharArray();
		try (FileInputStream in = new FileInputStream(keyStoreFile))
		{
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/relay", this::handle);
		server.start();
	}

	/** The URL to put in a QR payload. */
	public String url()
	{
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/relay";
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The exporting device: puts up a certificate and key for auth_num, encrypted with the QR key; returns the QR text. */
	public String offer(String authNum, byte[] qrKey, byte[] cert, byte[] key) throws Exception
	{
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(cert.length >> 8);
		plain.write(cert.length);
		plain.write(cert);
		plain.write(key.length >> 8);
		plain.write(key.length);
		plain.write(key);
		int pad = 16 - plain.size() % 16;
		for (int i = 0; i < pad; i++)
		{
			plain.write(pad);
		}
		byte[] in = plain.toByteArray();
		BufferedBlockCipher c = new DefaultBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		c.init(true, new ParametersWithIV(new KeyParameter(qrKey), new byte[16]));
		byte[] out = new byte[in.length];
		c.doFinal(out, c.processBytes(in, 0, in.length, out, 0));
		StringBuilder hex = new StringBuilder("APP0000\t");
		for (byte b : out)
		{
			hex.append(String.format("%02x", b));
		}
		synchronized (offers)
		{
			offers.put(authNum, hex.toString());
		}
		ByteArrayOutputStream qr = new ByteArrayOutputStream();
		qr.write(new byte[] { 1, 0, 0 });
		for (byte[] field : new byte[][] { url().getBytes(StandardCharsets.UTF_8), authNum.getBytes(StandardCharsets.UTF_8), qrKey })
		{
			qr.write(field.length);
			qr.write(field);
		}
		PaddedBufferedBlockCipher q = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		q.init(true, new ParametersWithIV(new KeyParameter(KSNative.QR_KEY), new byte[16]));
		byte[] qrPlain = qr.toByteArray();
		byte[] qrEnc = new byte[q.getOutputSize(qrPlain.length)];
		q.doFinal(qrEnc, q.processBytes(qrPlain, 0, qrPlain.length, qrEnc, 0));
		return Base64.getEncoder().encodeToString(qrEnc);
	}

	private void handle(HttpExchange ex)
	{
		try
		{
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			lastOsInfo = form.get("os_info");
			String reply;
			synchronized (offers)
			{
				reply = offers.remove(form.get("auth_num"));
			}
			byte[] out = (reply != null ? reply : "APP1001\tNo certificate for this code").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		}
		catch (Exception e)
		{
			ex.close();
		}
	}
}
