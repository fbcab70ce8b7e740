/*
 * Stand-in for the yessign server's trusted-app list (https://www.yessign.or.kr/yessign-cert-client.txt
 * and yessign-cert-client-sig.txt, read by com.nortevia.xecure.yessign.YessignApplicationUtil).
 * HTTP on 127.0.0.1. The list names one app ("GW-APP;<package>;<Base64 SHA-256 of its signing
 * certificate>"); the signature is Base64 SHA256withRSA over the list, made with a key of the
 * stand-in's own, whose public half (publicKey()) runs give the app as the key setting.
 * tamper() changes the list after signing.
 */
package kr.go.pelraro.nip.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class YessignServer
{
	private final HttpServer server;
	private final KeyPair key;
	private byte[] list;
	private final byte[] signature;

	public YessignServer(int port, String packageName, byte[] signingCert) throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		key = g.generateKeyPair();
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(signingCert));
		list = ("# trusted apps (stand-in)\nGW-APP;" + packageName + ";" + hash + "\n").getBytes(StandardCharsets.UTF_8);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key.getPrivate());
		s.update(list);
		signature = Base64.getEncoder().encode(s.sign());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The server address to give the app (xecure.yessign.server). */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Base64 of the public key the list is signed with (xecure.yessign.key). */
	public String publicKey()
	{
		return Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
	}

	/** Serves the list with a line added after signing. */
	public void tamper()
	{
		list = (new String(list, StandardCharsets.UTF_8) + "GW-APP;evil.app;AAAA\n").getBytes(StandardCharsets.UTF_8);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		byte[] out = path.equals("/yessign-cert-client.txt") ? list : path.equals("/yessign-cert-client-sig.txt") ? signature : null;
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		if (out != null)
			os.write(out);
		os.close();
	}
}
