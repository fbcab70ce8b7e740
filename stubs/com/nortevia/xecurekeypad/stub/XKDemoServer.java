// Stand-in for the Xecure keypad demo/E2E server (keypad-demo.example:8087) that the samples in
// com.nortevia.xecurekeypad.sample talk to: the keypad service (/xecurekeypad/xkservice, opens an
// E2E session and answers "sessionid,token,seconds"), the demo login page
// (/xecurekeypad/demo/e2e_android_login.jsp, answers with result/code/msge headers) and the two
// demo web pages. Runs on 127.0.0.1 (com.sun.net.httpserver).
package com.nortevia.xecurekeypad.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class XKDemoServer {

	public int mSessionTime = 300;
	private final HttpServer mServer;
	private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
	private final SecureRandom mRandom = new SecureRandom();

	public XKDemoServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/xecurekeypad/xkservice", ex -> {
			String id = hex(4), token = hex(16);
			mSessions.put(id, token);
			send(ex, 200, id + "," + token + "," + mSessionTime, "text/plain");
		});
		mServer.createContext("/xecurekeypad/demo/e2e_android_login.jsp", ex -> {
			Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			String token = mSessions.get(String.valueOf(form.get("xksessionid")));
			String password = token != null && token.equals(form.get("xksectoken")) ? decrypt(token, form.get("xkindexed")) : null;
			ex.getResponseHeaders().add("result", password != null ? "success" : "fail");
			ex.getResponseHeaders().add("code", password != null ? "0000" : "9999");
			ex.getResponseHeaders().add("msge", password != null ? form.get("userid") + " / " + password : "invalid E2E session");
			send(ex, 200, "", "text/plain");
		});
		mServer.createContext("/xecurekeypad/demo/xk_e2e_webview.html", ex -> send(ex, 200, "<html><body>"
				+ "<input id='pw' readonly onclick=\"location.href='xecurekeypad://Keypad.Construct.XK/onConstruct/none/0?url='"
				+ "+encodeURIComponent(location.origin+'/xecurekeypad/xkservice')\">"
				+ "<form id='f' method='post' action='e2e_android_login.jsp'><input name='userid' value='demouser'>"
				+ "<input type='hidden' name='xksessionid'><input type='hidden' name='xksectoken'><input type='hidden' name='xkindexed'></form>"
				+ "<script>var XK={onConstruct:function(id){location.href='xecurekeypad://Keypad.startKeypad.XK/onResult/user/'+id+'?type=qwerty';},"
				+ "onResult:function(sid,cb,data){var d=eval(data);if(!d.e2edata)return;var f=document.getElementById('f');"
				+ "f.xksessionid.value=d.sessionid;f.xksectoken.value=d.token;f.xkindexed.value=d.e2edata;f.submit();}};</script>"
				+ "</body></html>", "text/html"));
		mServer.createContext("/xecurekeypad/demo/local_webview.html", ex -> send(ex, 200, "<html><body>"
				+ "<input readonly onclick=\"location.href='userscheme://requestKeypad.onKeypadResult'\"><p id='r'></p>"
				+ "<script>function onKeypadResult(r){document.getElementById('r').innerText=r;}</script>"
				+ "</body></html>", "text/html"));
		mServer.start();
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	// Inverse of XKCoreWrapper.getDataE2E
	private static String decrypt(String token, String data) {
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(token.getBytes("UTF-8")), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] enc = new byte[data.length() / 2];
			for (int i = 0; i < enc.length; i++)
				enc[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
			return new String(cipher.doFinal(enc), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> parse(String body) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		}
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		XKDemoServer server = new XKDemoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
		System.out.println("XKDemoServer on " + server.getBaseURL());
	}
}
