/*
 * Base of the socket stand-ins (HsaServer, IcrpServer): accepts connections on 127.0.0.1 on a
 * free port and hands each to handle() in turn.
 */
package kr.go.pelraro.nip.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class SocketStub
{
	private final ServerSocket server;

	protected SocketStub() throws IOException
	{
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed())
			{
				try (Socket s = server.accept())
				{
					handle(s);
				}
				catch (Exception e)
				{
					// next connection
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	protected abstract void handle(Socket s) throws IOException;

	public int port()
	{
		return server.getLocalPort();
	}

	public void stop() throws IOException
	{
		server.close();
	}
}
