/*
 * Stand-in for the XecureCertShare share server (StaticClass.REAL_SERVER_URL + "/m_nip", used by
 * the certificate share samples through XCSMobileUpload/XCSMobileDownload). HTTP on 127.0.0.1:
 * GET /m_nip/xcs/code hands out a new 12-character code; POST /m_nip/xcs/cert?code=<code> stores
 * a certificate under it and GET /m_nip/xcs/cert?code=<code> hands it back (404 while none).
 * The PC side is relay(): the certificate put up under one code, taken by the PC, put up under
 * the code another phone shows.
 */
package kr.go.pelraro.nip.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class XcsServer
{
	private final HttpServer server;
	private final Map<String, byte[]> certs = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();

	public XcsServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/m_nip/xcs/", this::handle);
		server.start();
	}

	/** The base address to give the app (StaticClass.REAL_SERVER_URL). */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The PC: takes the certificate put up under one code and puts it up under another. */
	public synchronized void relay(String from, String to)
	{
		certs.put(to, certs.get(from));
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		String code = query == null ? "" : query.replaceAll(".*code=([^&]*).*", "$1");
		byte[] out = null;
		if (path.endsWith("/code"))
			out = String.format("%012d", random.nextLong() & 0xffffffffffL).substring(0, 12).getBytes();
		else if (path.endsWith("/cert") && ex.getRequestMethod().equals("POST"))
		{
			certs.put(code, ex.getRequestBody().readAllBytes());
			out = new byte[0];
		}
		else if (path.endsWith("/cert"))
			out = certs.get(code);
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		if (out != null)
			os.write(out);
		os.close();
	}
}
