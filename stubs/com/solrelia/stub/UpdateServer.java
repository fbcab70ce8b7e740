/*
 * Stand-in for the antivirus engine's update servers (the COM/PAT/ENG addresses in
 * com.solrelia.smartmedic.core.Constants and the scan SDK's update address): it serves the
 * signature database (stubs/smartmedic-signatures.db) as ".../signatures.db" under any path,
 * answers 404 for anything else, and listens on 127.0.0.1.
 */
package com.solrelia.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer
{
	private final byte[] database;
	private final HttpServer server;

	public UpdateServer(String databaseFile, int port) throws Exception
	{
		database = Files.readAllBytes(Paths.get(databaseFile));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base address to give the engine, ending in "/". */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		boolean found = ex.getRequestURI().getPath().endsWith("/signatures.db");
		ex.sendResponseHeaders(found ? 200 : 404, found ? database.length : -1);
		OutputStream os = ex.getResponseBody();
		if (found)
		{
			os.write(database);
		}
		os.close();
	}
}
