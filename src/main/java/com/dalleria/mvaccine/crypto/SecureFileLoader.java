/*
 * Runs a record-based exchange over a SocketConnection and, on success, writes the received
 * publicKey and serverCert bytes into a directory named from a parsed message. Each record is a
 * type byte, a two-byte length and the payload, written by writeRecord and read by readRecord.
 * open creates the connection on first use and runs a handshake through buildRequestHeader;
 * execute and readString call it before sending their own requests. execute closes the connection
 * in finally whenever needsClose is set and reports failures as negative codes instead of
 * exceptions.
 */
package com.dalleria.mvaccine.crypto;

import android.content.Context;
import android.os.Environment;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public final class SecureFileLoader extends SecureClient {
    private Context appContext;
    private String path, secret;
    private int fileType, option;
    private boolean loaded, readOnly;
    private boolean needsClose;
    private SocketConnection store;
    private int result;
    private static final String EMPTY = "";

    public SecureFileLoader(String host, int port, String path, int option, Context context) {
        super(context);
        this.appContext = context;
        // Arguments are stored crosswise: host goes to path, port to fileType and path to secret,
        // which open later passes in that order, with option, to SocketConnection.
        this.path = host;
        this.fileType = port;
        this.secret = path;
        this.option = option;
    }

    public SecureFileLoader(String secret, String host, int port, String path, int option, Context context) {
        super(secret, context);

        this.appContext = context;
        this.path = host;
        this.fileType = port;
        this.secret = path;
        this.option = option;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Parses publicKey as a MessageText, builds a directory path from its first record and
     * formatted part, writes publicKey and serverCert there as two files, then zeroes both arrays
     * and drops the fields. Returns true only if both writes succeed; any exception is printed and
     * gives false.
     */
    private boolean unpackFiles() throws IOException {
        try {
            MessageText messageText = new MessageText(publicKey);

            String resultCert;
            String certDir;
            String lastSlash;
            File file;
            DebugLog.logDebug(RecordCodec.decodeString(""));
            String encoding = new String(messageText.firstRecord.getSecondary());
            DebugLog.logDebug(RecordCodec.decodeString(""));
            String id = encoding;

            if (id.equals(EMPTY)) {
                resultCert = EMPTY;
            } else {
                if (id.equals(EMPTY)) {
                    resultCert = EMPTY;
                } else {
                    if (id.equals(EMPTY)) {
                        resultCert = EMPTY;
                    } else {
                        if (id.equals(EMPTY)) {
                            resultCert = EMPTY;
                        } else {
                            if (id.equals(EMPTY)) {
                                resultCert = EMPTY;
                            } else {
                                if (id.equals(EMPTY)) {
                                    resultCert = EMPTY;
                                } else {
                                    // Only this innermost branch creates directories, the id-level
                                    // one first and then resultCert, since mkdir makes only the
                                    // last path level; in every other branch resultCert is EMPTY
                                    // and certDir is built from the formatted part alone.
                                    resultCert = RecordCodec.decodeString("") + id + EMPTY + EMPTY;

                                    file = new File(RecordCodec.decodeString("") + id);
                                    if (!file.exists()) {
                                        file.mkdir();
                                    }
                                    file = new File(resultCert);
                                    if (!file.exists()) {
                                        file.mkdir();
                                    }

                                }
                            }
                        }
                    }
                }
            }

            DebugLog.logDebug(RecordCodec.decodeString(""));
            CertificateStore.listCerts();

            DebugLog.logDebug(RecordCodec.decodeString(""));
            certDir = resultCert + EMPTY + messageText.getFormattedWithSlash();

            file = new File(certDir);
            file.mkdir();

            // 만들어진 폴더에 데이터 넣기
            DebugLog.logDebug(RecordCodec.decodeString("") + certDir + RecordCodec.decodeString(""));
            byte[] data = publicKey;
            DebugLog.logBytes(RecordCodec.decodeString(""), data);

            data = serverCert;
            DebugLog.logBytes(RecordCodec.decodeString(""), data);

            lastSlash = certDir + RecordCodec.decodeString("");
            data = publicKey;
            boolean saved = FileUtils.writeFile(lastSlash, data, false);

            lastSlash = certDir + RecordCodec.decodeString("");
            data = serverCert;
            // The &= still runs the second write after a failed first one, while the result keeps
            // the failure.
            saved &= FileUtils.writeFile(lastSlash, data, false);

            // The arrays are cleared in place, so any other reference to them also sees zeros once
            // this method returns.
            byte[] zeroData = publicKey;
            int zeroDataLen = publicKey.length;
            for (int nZero = 0; nZero < zeroDataLen; nZero++) {
                zeroData[nZero] = 0;
            }
            DebugLog.logDebug(RecordCodec.decodeString(""));

            DebugLog.logBytes(RecordCodec.decodeString(""), publicKey);
            publicKey = null;

            zeroData = serverCert;
            zeroDataLen = serverCert.length;
            for (int nZero = 0; nZero < zeroDataLen; nZero++) {
                zeroData[nZero] = 0;
            }
            DebugLog.logDebug(RecordCodec.decodeString(""));
            DebugLog.logBytes(RecordCodec.decodeString(""), serverCert);
            serverCert = null;

            DebugLog.logDebug(RecordCodec.decodeString(""));

            return saved;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Sends getCodecData as a type-1 record and returns the status decoded from the reply.
     */
    public int buildRequestHeader() throws IOException, Exception, CryptoException {
        writeRecord(getCodecData(), 1);
        return decodeStatus(readRecord());
    }

    public void open() throws IOException, Exception, CryptoException {

        if (this.store == null) {
            store = new SocketConnection(path, fileType, secret, option);
            setNeedsClose(true);
        }

        // A status of -100 gets one retry; any status of zero or below after that throws
        // CryptoException carrying that status, so loaded becomes true only after a positive
        // status.
        if (!loaded) {
            result = buildRequestHeader();

            if (result == -100) {
                result = buildRequestHeader();
            } else if (result > 0) {
                loaded = true;
            }
            if (result <= 0) {
                throw new CryptoException(result);
            }
        }

        loaded = true;
    }

    public int execute() {
        try {
            open();
        } catch (Exception e) {
            return -207;
        }
        try {
            try {
                setReadOnly(true);
                processResponse(readRecord());

                writeRecord(buildDataRequest(), 105);

                // The request is sent as type 105 and its reply checked by verifyResponse; only a
                // result of 0 leads on to unpackFiles, and other results are returned unchanged.
                result = verifyResponse(readRecord());
                if (result == 0 && !unpackFiles()) {
                    return -208;
                }

            } catch (IOException e) {
                // An IOException maps to -208 when this instance opened the connection and -209
                // otherwise; any other exception maps to -210.
                if (needsClose) {
                    result = -208;
                } else {
                    result = -209;
                }
                return result;

            } catch (Exception e) {
                result = -210;
                return result;
            }

            return result;
        } finally {
            if (needsClose) {
                closeStore();
            }
        }
    }

    private void writeRecord(byte[] plaintext, int contentType) throws IOException, CryptoException, Exception {
        // 3-byte header: content type followed by the big-endian payload length
        byte[] out = new byte[plaintext.length + 3];
        // For a 300-byte payload the header is type, 0x01, 0x2C; only the low 16 bits of the
        // length are written, so payloads must stay within 65535 bytes.
        out[0] = (byte) contentType;
        int len = plaintext.length;
        out[1] = (byte) ((len >>> 8) & 0xFF);
        out[2] = (byte) (len & 0xFF);
        System.arraycopy(plaintext, 0, out, 3, plaintext.length);

        store.write(out);
    }

    private byte[] readRecord() throws EOFException, IOException, Exception, CryptoException {

        byte[] socketData = new byte[3];

        // read the first 3 bytes of packet so we know how to read the packet
       try {
		// readFully blocks until all three header bytes arrive, and any IOException reaches the
		// caller.
		store.readFully(socketData);
	} catch (IOException e1) {
		throw e1;
	}

        // The type byte in socketData[0] is read but not returned; the length is decoded
        // big-endian, so 0x01 0x2C gives 300, and anything above 8192 is refused before
        // allocating.
        int i = (socketData[1] & 0xff) * 256 + (socketData[2] & 0xff);
        // socket buffer size 1024 * 8 = 8192
        if (i < 0 || i > 32 * 256) {
            throw new Exception(RecordCodec.decodeString("") + i);
        }
        // after size read, read remaining data
        byte[] packet = new byte[i];
        // read remaining
       try {
		store.readFully(packet);
	} catch (IOException e) {
		throw e;
	}

        return packet;
    }


    public void closeStore() {
        try {
            // Close failures are only printed, so callers in finally blocks never see them.
            store.closeStreams();

        } catch (SocketConnectionException e) {
            e.printStackTrace();
        }

    }

    public void setNeedsClose(boolean needClose) {
        this.needsClose = needClose;
    }

    /**
     * Requires the external storage state to match before any network work, then opens the
     * connection, sends a type-101 request, returns its reply payload as a string and sends a
     * type-103 request first. Every failure after the storage check is swallowed: the connection
     * is closed once if this instance opened it, and null is returned.
     */
    public String readString() throws CryptoException {
        DebugLog.logInfo(EMPTY, RecordCodec.decodeString(""));

        if (!Environment.getExternalStorageState().equals(RecordCodec.decodeString(""))) {
            throw new CryptoException(RecordCodec.decodeString(""));
        }

        DebugLog.logInfo(EMPTY, RecordCodec.decodeString(""));

        try {
            DebugLog.logDebug(RecordCodec.decodeString(""));
            open();

            DebugLog.logDebug(RecordCodec.decodeString(""));
            writeRecord(buildRegistrationRequest(), 101);

            DebugLog.logDebug(RecordCodec.decodeString(""));
            byte[] data = extractPayload(readRecord());
            // new String decodes the payload with the platform default charset.
            final String encoding = new String(data);
            DebugLog.logDebug(RecordCodec.decodeString("") + encoding);
            loaded = true;
            DebugLog.logDebug(RecordCodec.decodeString(""));
            writeRecord(buildHeaderRequest(), 103);

            DebugLog.logDebug(RecordCodec.decodeString(""));
            
            return encoding;

        } catch (IOException e) {
            if (needsClose) {
                needsClose = false;
                closeStore();

            }
        } catch (CryptoException e) {
            if (needsClose) {
                needsClose = false;
                closeStore();

            }
        } catch (Exception e) {
            if (needsClose) {
                needsClose = false;
                closeStore();

            }
        }
        return null;
    }
}
