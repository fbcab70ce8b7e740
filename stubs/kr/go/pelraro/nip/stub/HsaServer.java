/*
 * Stand-in for the KSportal/Carriot relay that com.selvetra.ks.KSHsaNet talks to (the app names
 * 203.0.113.10:9500). TCP on 127.0.0.1, messages [u8 type][u16 length][payload]: type 1 carries the
 * VID and is answered "0|<number>" (or "-211" for a VID nobody offered); type 2 waits for the
 * certificate and key, which the PC side (offer) has put up, and gets them as two messages.
 */
package kr.go.pelraro.nip.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class HsaServer extends SocketStub
{
	private final Map<String, byte[][]> offers = new HashMap<String, byte[][]>();

	public HsaServer() throws IOException
	{
		super();
	}

	/** The PC side: a certificate and key put up for this VID. */
	public void offer(String vid, byte[] cert, byte[] key)
	{
		synchronized (offers)
		{
			offers.put(vid, new byte[][] { cert, key });
		}
	}

	private static byte[] read(DataInputStream in) throws IOException
	{
		in.readByte();
		byte[] payload = new byte[in.readUnsignedShort()];
		in.readFully(payload);
		return payload;
	}

	private static void write(DataOutputStream out, int type, byte[] payload) throws IOException
	{
		out.writeByte(type);
		out.writeShort(payload.length);
		out.write(payload);
		out.flush();
	}

	protected void handle(Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		byte[][] offer;
		synchronized (offers)
		{
			offer = offers.get(new String(read(in)));
		}
		if (offer == null)
		{
			write(out, 1, "-211".getBytes());
			return;
		}
		write(out, 1, String.format("0|%06d", (int) (Math.random() * 1000000)).getBytes());
		read(in);
		write(out, 3, offer[0]);
		write(out, 4, offer[1]);
	}
}
