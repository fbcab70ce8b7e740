/*
 * Holds one socket opened in the constructor and passes writes, reads and close through to it,
 * turning the library's connection errors into ConnectionException. readHeader and readBody both
 * call readFully with the caller's array, so the array's length alone decides how many bytes each
 * one reads.
 */
package com.selvetra.ks;

import com.dalleria.mvaccine.crypto.SocketConnectionException;
import com.dalleria.mvaccine.crypto.SocketConnection;

import java.io.IOException;

/**
 * ICRP 서버와의 TCP 연결 (SocketConnection 사용)
 */
public class ServerConnection {

	private SocketConnection connection;

	public ServerConnection(String host, int port) throws ConnectionException {
		try {
			connection = new SocketConnection(host, port);
		} catch (SocketConnectionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	public void send(byte[] data) throws IOException {
		connection.write(data);
	}

	public void readHeader(byte[] header) throws IOException {
		connection.readFully(header);
	}

	public void readBody(byte[] body) throws IOException {
		connection.readFully(body);
	}

	public void close() throws ConnectionException {
		try {
			connection.closeStreams();
		} catch (SocketConnectionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
