/*
 * Stand-in for the upload server a page names to XecureWeb.fileUpload (XecureSmartFileUpload /
 * XSFileUpload post the file to host:port/path?query). HTTP on 127.0.0.1; keeps what it receives by
 * path and query and answers 200.
 */
package com.nortevia.xecure.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

public class UploadServer {
	public final Map<String, byte[]> received = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public UploadServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", x -> {
			received.put(x.getRequestURI().toString(), x.getRequestBody().readAllBytes());
			byte[] ok = "OK".getBytes();
			x.sendResponseHeaders(200, ok.length);
			x.getResponseBody().write(ok);
			x.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** java ... UploadServer [port] (default 8291, the port stubs/xecure/bridge.html names) */
	public static void main(String[] args) throws IOException {
		new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8291);
	}
}
