/*
 * Stand-in for the app's server (the /m_nip/app/*.jsp endpoints the GL overlay asks at start).
 * It answers from a small data file (stubs/nip-server.json: version, one notice, one survey),
 * records the survey answers it receives, and listens on 127.0.0.1.
 */
package kr.go.pelraro.nip.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NipServer
{
	public final JSONObject data;
	/** "SEQ=ANSWER" of each survey answer received. */
	public final List<String> answers = new ArrayList<String>();
	private final HttpServer server;

	public NipServer(String dataFile, int port) throws Exception
	{
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/m_nip/app/", this::handle);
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

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1).replace(".jsp", "");
		String body;
		if (name.equals("setsat"))
		{
			String q = ex.getRequestURI().getQuery();
			synchronized (answers)
			{
				answers.add(q.replaceAll(".*SEQ=([^&]*).*ANSWER=([^&]*).*", "$1=$2"));
			}
			body = "{\"RESULT\":\"0\"}";
		}
		else
		{
			JSONObject reply = data.optJSONObject(name);
			body = reply == null ? "" : reply.toString();
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(out.length == 0 ? 404 : 200, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
