// Stand-in for the Xecure keypad demo/E2E server (keypad-demo.example:8087) that the samples in
// com.nortevia.xecurekeypad.sample talk to: the keypad service (/xecurekeypad/xkservice, opens an
// E2E session and answers "sessionid,token,seconds"), the demo login page
// (/xecurekeypad/demo/e2e_android_login.jsp, checks the decrypted password against the demo account
// xkeypad.demo.userid / xkeypad.demo.password, default demouser / 1234, answers with result/code/msge headers) and the two
// demo web pages. Runs on 127.0.0.1; a plain socket server, because the samples read the
// header names in lower case (com.sun.net.httpserver would capitalise them).
package com.nortevia.xecurekeypad.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
	private final ServerSocket mServer;
	private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
	private final SecureRandom mRandom = new SecureRandom();

	public XKDemoServer(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!mServer.isClosed()) {
				try (Socket s = mServer.accept()) {
					handle(s);
				} catch (IOException e) {
					// next connection
				}
			}
		}, "XKDemoServer");
		t.setDaemon(true);
		t.start();
	}

	private void handle(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		String[] request = readLine(in).split(" ");
		int length = 0;
		for (String h; !(h = readLine(in)).isEmpty(); )
			if (h.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(h.substring(15).trim());
		String body = new String(in.readNBytes(length), "UTF-8");
		String path = request.length > 1 ? request[1].split("\\?")[0] : "";
		OutputStream out = s.getOutputStream();
		if (path.equals("/xecurekeypad/xkservice")) {
			String id = hex(4), token = hex(16);
			mSessions.put(id, token);
			send(out, "", id + "," + token + "," + mSessionTime, "text/plain");
		} else if (path.equals("/xecurekeypad/demo/e2e_android_login.jsp")) {
			Map<String, String> form = parse(body);
			String token = mSessions.get(String.valueOf(form.get("xksessionid")));
			String password = token != null && token.equals(form.get("xksectoken")) ? decrypt(token, form.get("xkindexed")) : null;
			boolean ok = password != null && System.getProperty("xkeypad.demo.userid", "demouser").equals(form.get("userid"))
					&& System.getProperty("xkeypad.demo.password", "1234").equals(password);
			send(out, "result: " + (ok ? "success" : "fail") + "\r\ncode: " + (ok ? "0000" : password != null ? "1001" : "9999")
					+ "\r\nmsge: " + (ok ? "login ok" : password != null ? "wrong id or password" : "invalid E2E session") + "\r\n", "", "text/plain");
		} else if (path.equals("/xecurekeypad/demo/xk_e2e_webview.html")) {
			send(out, "", "<html><body>"
				+ "<input id='pw' readonly onclick=\"location.href='xecurekeypad://Keypad.Construct.XK/onConstruct/none/0?url='"
				+ "+encodeURIComponent(location.origin+'/xecurekeypad/xkservice')\">"
				+ "<form id='f' method='post' action='e2e_android_login.jsp'><input name='userid' value='demouser'>"
				+ "<input type='hidden' name='xksessionid'><input type='hidden' name='xksectoken'><input type='hidden' name='xkindexed'></form>"
				+ "<script>var XK={onConstruct:function(id){location.href='xecurekeypad://Keypad.startKeypad.XK/onResult/user/'+id+'?type=qwerty';},"
				+ "onResult:function(sid,cb,data){var d=eval(data);if(!d.e2edata)return;var f=document.getElementById('f');"
				+ "f.xksessionid.value=d.sessionid;f.xksectoken.value=d.token;f.xkindexed.value=d.e2edata;f.submit();}};</script>"
				+ "</body></html>", "text/html");
		} else if (path.equals("/xecurekeypad/demo/local_webview.html")) {
			send(out, "", "<html><body>"
				+ "<input readonly onclick=\"location.href='userscheme://requestKeypad.onKeypadResult'\"><p id='r'></p>"
				+ "<script>function onKeypadResult(r){document.getElementById('r').innerText=r;}</script>"
				+ "</body></html>", "text/html");
		} else {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
		}
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n'; )
			if (c != '\r')
				b.write(c);
		return b.toString("UTF-8");
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + mServer.getLocalPort();
	}

	public void stop() throws IOException {
		mServer.close();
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

	private static void send(OutputStream out, String headers, String body, String type) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		out.write(("HTTP/1.1 200 OK\r\n" + headers + "Content-Type: " + type + "; charset=UTF-8\r\nContent-Length: " + b.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(b);
	}

	public static void main(String[] args) throws IOException {
		XKDemoServer server = new XKDemoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
		System.out.println("XKDemoServer on " + server.getBaseURL());
	}
}
