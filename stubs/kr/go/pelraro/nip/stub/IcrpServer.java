/*
 * Stand-in for the ICRP certificate relay server (com.selvetra.icrp.KSICRProtocol; the app names
 * 203.0.113.10:10500). TCP on 127.0.0.1, the messages of com.selvetra.icrp.ProtocolBase:
 * R1 registers the phone's number id (SC200); S1 from the PC with the typed number (SC210, or
 * SE301 for an unknown number); S2 carries the encrypted certificate and key (SC211); R2 hands
 * them to the phone (SC201, SC203 with KM pair; SE302 while nothing was sent).
 */
package kr.go.pelraro.nip.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class IcrpServer extends SocketStub
{
	/** number id (hex) -> [cert type][encrypted index] sent by the PC, or null while waiting */
	private final Map<String, byte[]> sessions = new HashMap<String, byte[]>();

	public IcrpServer() throws IOException
	{
		super();
	}

	protected void handle(Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] header = new byte[44];
		in.readFully(header);
		String type = new String(header, 0, 2, StandardCharsets.US_ASCII);
		byte[] body = new byte[Integer.parseInt(new String(header, 2, 10, StandardCharsets.US_ASCII))];
		in.readFully(body);
		byte[] id = new byte[32];
		System.arraycopy(header, 12, id, 0, 32);
		String key = new BigInteger(1, id).toString(16);
		String code;
		byte[] data = null;
		synchronized (sessions)
		{
			if (type.equals("R1"))
			{
				sessions.put(key, null);
				code = "SC200";
			}
			else if (!sessions.containsKey(key))
			{
				code = "SE301";
			}
			else if (type.equals("S1"))
			{
				code = "SC210";
			}
			else if (type.equals("S2"))
			{
				int p = 1;
				for (int i = 0; i < 3; i++)
				{
					p += 2 + ((body[p] & 0xff) << 8 | (body[p + 1] & 0xff));
				}
				byte[] sent = new byte[1 + body.length - p];
				sent[0] = body[0];
				System.arraycopy(body, p, sent, 1, body.length - p);
				sessions.put(key, sent);
				code = "SC211";
			}
			else if (sessions.get(key) == null)
			{
				code = "SE302";
			}
			else
			{
				byte[] sent = sessions.remove(key);
				code = sent[0] == 1 || sent[0] == 3 ? "SC203" : "SC201";
				data = new byte[sent.length - 1];
				System.arraycopy(sent, 1, data, 0, data.length);
			}
		}
		byte[] message = (code.startsWith("SC") ? "OK" : code.equals("SE301") ? "No such number" : "Nothing sent yet").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(code.getBytes(StandardCharsets.US_ASCII));
		reply.write(message.length >> 8);
		reply.write(message.length);
		reply.write(message);
		if (data != null)
		{
			reply.write(data);
		}
		OutputStream out = s.getOutputStream();
		out.write(header, 0, 2);
		out.write(String.format("%010d", reply.size()).getBytes(StandardCharsets.US_ASCII));
		out.write(id);
		out.write(reply.toByteArray());
		out.flush();
	}
}
