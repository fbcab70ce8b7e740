/*
 * Wraps a TCP socket and exchanges length-prefixed packets over it. Each packet is one type byte,
 * a two-byte big-endian length and then the payload. The four-argument constructor tries a primary
 * host first, uses a fallback host if that fails, and then sets a read timeout on whichever socket
 * was opened. The two-argument constructor connects to a single host with no timeout. readPacket
 * and writeMessage build and parse the frame; readFully, write and readBytes give raw stream
 * access; closeStreams releases everything. decodeString is a standalone static text decoder that
 * does not touch the socket.
 */
package com.dalleria.mvaccine.crypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * SocketConnection - TCP socket connection wrapper.
 */
public final class SocketConnection {

    protected Socket socket = null;
    protected DataOutputStream output = null;
    protected DataInputStream input = null;
    /**
     * Overwritten by readPacket with the first header byte of each packet, so it always reflects
     * the most recently read packet.
     */
    protected byte messageType;
    /**
     * Set true only when the primary host connects. A successful fallback connection leaves it
     * false.
     */
    private boolean connected = false;

    public static final int TIMEOUT_MS = 300000; // 300 seconds

    /**
     * Any IOException from the primary attempt, whether in resolution, connect or stream setup, is
     * swallowed and triggers the fallback. Only a failure of the fallback as well surfaces as
     * SocketConnectionException.
     */
    public SocketConnection(String primaryHost, int port,
                             String fallbackHost, int fallbackPort)
            throws SocketConnectionException {
        InetAddress addr = null;

        // Try primary host
        try {
            addr = InetAddress.getByName(primaryHost);
            socket = new Socket(addr, port);
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
            connected = true;
        } catch (IOException e) {
            connected = false;
        }

        DebugLog.logInfo("", Asn1Codec.xorDecode("") + connected);

        // Try fallback host
        if (!connected) {
            try {
                addr = InetAddress.getByName(fallbackHost);
                DebugLog.logInfo("", BigKeyParser.decodeText(""));
                DebugLog.logInfo("", Asn1Codec.xorDecode("") + addr
                    + BigKeyParser.decodeText("") + fallbackPort);
                socket = new Socket(addr, fallbackPort);
                DebugLog.logInfo("", Asn1Codec.xorDecode(""));
                output = new DataOutputStream(socket.getOutputStream());
                input = new DataInputStream(socket.getInputStream());
            } catch (IOException e2) {
                throw new SocketConnectionException(BigKeyParser.decodeText(""));
            }
        }

        // Set timeout
        try {
            // Runs after either successful path, so later blocking reads give up with an
            // IOException after TIMEOUT_MS. A failure to set the timeout is only printed, and the
            // connection is still used.
            socket.setSoTimeout(TIMEOUT_MS);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public SocketConnection(String host, int port) throws SocketConnectionException {
        try {
            InetAddress addr = InetAddress.getByName(host);
            socket = new Socket(addr, port);
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            throw new SocketConnectionException(Asn1Codec.xorDecode(""));
        }
    }

    /**
     * Reads a complete packet from the socket.
     * First 3 bytes are header (type + length), rest is payload.
     */
    public byte[] readPacket() throws SocketConnectionException {
        byte[] header = new byte[3];

        try {
            input.readFully(header);
            messageType = header[0];

            // The two length bytes are combined big-endian after masking to 0 to 255. For example,
            // bytes 0x01 and 0x02 give 1*256+2 = 258 payload bytes.
            int length = (header[1] & 0xFF) * 256 + (header[2] & 0xFF);
            if (length < 0 || length > 65536) {
                throw new SocketConnectionException(Asn1Codec.xorDecode("") + length);
            }

            // A zero-length packet returns null rather than an empty array, so callers must check
            // for null.
            if (length == 0) return null;

            byte[] payload = new byte[length];
            input.readFully(payload);
            return payload;
        } catch (IOException e) {
            throw new SocketConnectionException(BigKeyParser.decodeText(""));
        }
    }

    /**
     * Keeps reading until the buffer is full or the stream reports end of input. At end of input
     * it stops without an error, leaving the rest of the buffer unchanged.
     */
    public void readFully(byte[] buffer) throws IOException {
        int offset = 0;
        int remaining = buffer.length;
        int read;

        while (remaining > 0) {
            read = input.read(buffer, offset, remaining);
            if (read == -1) break;
            remaining -= read;
            offset += read;
        }
    }

    public void write(byte[] data) throws IOException {
        output.write(data);
    }

    /**
     * Sends a message with type header.
     */
    public void writeMessage(byte[] payload, byte messageType)
            throws SocketConnectionException {
        try {
            byte[] buffer = new byte[payload.length + 3];
            buffer[0] = messageType;
            // Only the low 16 bits of payload.length are written. A 300-byte payload gives the
            // length bytes 0x01 and 0x2C.
            buffer[1] = (byte) (payload.length >> 8 & 0xFF);
            buffer[2] = (byte) (payload.length & 0xFF);
            System.arraycopy(payload, 0, buffer, 3, payload.length);
            output.write(buffer);
        } catch (IOException e) {
            throw new SocketConnectionException(BigKeyParser.decodeText(""));
        }
    }

    public void readBytes(byte[] buffer) throws Exception, IOException {
        // A single read call may fill only part of the buffer.
        input.read(buffer);
    }

    /**
     * Closes input, then output, then the socket. The first IOException skips the remaining closes
     * and is rethrown with its message appended.
     */
    public void closeStreams() throws SocketConnectionException {
        try {
            if (input != null) input.close();
            if (output != null) output.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
            throw new SocketConnectionException(Asn1Codec.xorDecode("")
                + e.getMessage());
        }
    }

    /**
     * Decodes a string by XOR-ing its characters with two alternating keys.
     */
    public static String decodeString(String encoded) {
        // Walks from the last character toward the first, XOR-ing characters alternately with 0x42
        // and 0x0D, starting with 0x42 on the last one. For a three-character input, index 2 uses
        // 0x42, index 1 uses 0x0D and index 0 uses 0x42. The key for each position therefore
        // depends on its distance from the end, not from the start.
        int len = encoded.length();
        char[] result = new char[len];
        int i;
        for (i = len - 1; i >= 0; i--) {
            result[i] = (char) (encoded.charAt(i) ^ 0x42);
            i--;
            if (i < 0) break;
            result[i] = (char) (encoded.charAt(i) ^ 0x0D);
        }
        return new String(result);
    }
}
