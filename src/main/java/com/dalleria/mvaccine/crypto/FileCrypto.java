package com.dalleria.mvaccine.crypto;

import java.io.File;
import java.io.IOException;

/**
 * FileCrypto - wrapper around file processing and directory cleanup.
 * Delegates to EnvelopeValidator for the file operations.
 */
public final class FileCrypto {

    /**
     * Deletes all files in a directory (one level deep), then the directory itself.
     */
    public static int deleteDirectory(String dirPath) {
        File dir = new File(dirPath);
        String[] files = dir.list();
        for (int i = 0; i < files.length; i++) {
            File f = new File(dirPath + "" + files[i]);
            if (!f.delete()) {
                return -300;
            }
        }
        if (!dir.delete()) return -301;
        return 0;
    }

    /**
     * Processes a file using the given envelope and key.
     */
    public static int decryptFile(String filePath, byte[] envelope, byte[] key)
            throws CryptoException, IOException {
        EnvelopeValidator validator = new EnvelopeValidator();
        DebugLog.logBytes(Asn1Codec.xorDecode(""), envelope);
        DebugLog.logBytes(RecordCodec.decodeString(""), key);
        return validator.verifyEnvelope(filePath, envelope, key);
    }

    /**
     * Processes a file using the given envelope.
     */
    public static int decryptFile(String filePath, byte[] envelope)
            throws CryptoException, IOException {
        EnvelopeValidator validator = new EnvelopeValidator();
        return validator.verifyFile(filePath, envelope);
    }
}
