/*
 * Stand-in for the antivirus report server that ReportUploadThread posts to (device info,
 * detected apps, APK upload; the paths are hidden strings). It records each request body and
 * answers {"":"200"} (the reply's keys are hidden too), listening on 127.0.0.1.
 */
package com.WellaVik.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VaccineReportServer
{
	/** The bodies received, in order. */
	public final List<String> bodies = new ArrayList<String>();
	private final HttpServer server;

	public VaccineReportServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base address to give the SDK as its report URL. */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
		{
			body.write(buf, 0, n);
		}
		synchronized (bodies)
		{
			bodies.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
		}
		byte[] out = "{\"\":\"200\"}".getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
