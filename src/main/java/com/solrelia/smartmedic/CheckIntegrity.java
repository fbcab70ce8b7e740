/*
 * Checks files in the app's private files directory against signed digests. Each check first
 * compares a hash of one reference file with an expected hex string. It then computes a digest for
 * every entry of the selected path list, reads the matching hex-encoded signature file, and passes
 * both to verifyEntry. verifyEntry tries a public-key signature over the second 256 bytes and, if
 * that fails, a check of the first 256 bytes using a key read from a file. The release flag picks
 * the path lists; computeDigests must run before digests is read, and the first missing file or
 * failed entry makes the check return false.
 */
package com.solrelia.smartmedic;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalleria.mvaccine.crypto.HexCodec;
import com.dalleria.mvaccine.crypto.Asn1Codec;
import com.dalleria.mvaccine.crypto.MessageText;
import com.dalleria.mvaccine.crypto.IntArrays;
import com.dalleria.mvaccine.crypto.CryptoException;
import com.dalleria.mvaccine.crypto.SignedMessage;
import com.solrelia.smartmedic.core.Constants;
import com.solrelia.smartmedic.core.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * Instances carry one path list and its digests; the static checks build one instance, use it once
 * and discard it.
 */
public final class CheckIntegrity {
    /**
     * One digest per entry of paths at the same index, filled by computeDigests and null until it
     * runs.
     */
    String digests[];
    String paths[];

    /**
     * Returns true only when the reference hash matches and every entry verifies; noDbgMode is
     * spliced into the second path of the lists it appears in.
     */
    static boolean verifyIntegrity(Context context, String noDbgMode, boolean releaseMod) {
        String filePath = context.getFilesDir().getAbsolutePath() + "";
        // Chooses a path fragment from the CPU ABI string, or the empty string otherwise; it is
        // used only in the second release-mode signature path.
        String filter = Build.CPU_ABI.contains(Asn1Codec.xorDecode("")) ? SignedMessage.xorDecode("") : "";

        // Entry i of a path list is checked against entry i of the matching FilePaths list, so
        // each pair of lists must keep the same length (two here) or the loop below indexes past
        // the end.
        String releaseModePaths[] = new String[]{
                filePath + Asn1Codec.xorDecode(""),
                filePath + SignedMessage.xorDecode("") + noDbgMode + Asn1Codec.xorDecode("")
            };
        String releaseModeFilePaths[] = new String[]{
                filePath + SignedMessage.xorDecode(""),
                filePath + Asn1Codec.xorDecode("") + filter + SignedMessage.xorDecode("")
            };
        String debugModePaths[] = new String[]{
                filePath + Asn1Codec.xorDecode(""),
                filePath + SignedMessage.xorDecode("") + noDbgMode + Asn1Codec.xorDecode("")
        };
        String debugModeFilePaths[] = new String[]{
                filePath + SignedMessage.xorDecode(""),
                filePath + Asn1Codec.xorDecode("") + noDbgMode + SignedMessage.xorDecode("")
        };

        // Only the chosen list is hashed; the FilePaths list for the same mode is picked again
        // inside the loop.
        CheckIntegrity selectedMode = releaseMod ? new CheckIntegrity(releaseModePaths) : new CheckIntegrity(debugModePaths);
        // hashFile yields lower-case hex or an empty string when the file can't be read or hashed;
        // equalsIgnoreCase lets upper-case expected hex match.
        if (!selectedMode.hashFile(filePath + Asn1Codec.xorDecode("")).equalsIgnoreCase(SignedMessage.xorDecode(""))) {
            if (Constants.debug)
            {
                // Hashes the reference file a second time just to log it.
                Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode("") + selectedMode.hashFile(filePath + Asn1Codec.xorDecode("")));
            }
            return false;
        }

        if (Constants.debug) {
            Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode(""));
        }
        // Must come before the loop, since digests is null until this runs.
        selectedMode.computeDigests();
        if (Constants.debug) {
            Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode(""));
        }
        for (int i = 0; i < selectedMode.digests.length; i++) {
            if (Constants.debug) {
                if (releaseMod) {
                    Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode("") + releaseModeFilePaths[i]);
                } else {
                    Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode("") + debugModeFilePaths[i]);
                }
            }
            // readFile gives the whole file, or null when it does not exist, which ends the check
            // at once.
            byte[] bytes = releaseMod ? selectedMode.readFile(releaseModeFilePaths[i]) : selectedMode.readFile(debugModeFilePaths[i]);
            if (Constants.debug) {
                Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode("") + bytes);
            }
            if (bytes == null) {
                return false;
            }
            // The signature file holds hex text that parseHex turns into raw bytes. A nonzero
            // result fails the whole check immediately, so later entries are not examined.
            if (selectedMode.verifyEntry(selectedMode.digests[i], HexCodec.parseHex(bytes), context) != 0) {
                if (Constants.debug) {
                    Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode("") + bytes);
                    Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode("") + i + SignedMessage.xorDecode("") + selectedMode.digests[i]);
                }
                return false;
            } else {
                if (Constants.debug) {
                    Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode("") + bytes);
                    Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode("") + i + Asn1Codec.xorDecode("") + selectedMode.digests[i]);
                }
            }
        }

        return true;
    }

    /**
     * Returns 0 when Object_id is verified, otherwise -1 or the value returned by
     * IntArrays.verify. The signed message is Object_id's bytes in the platform default charset.
     * Layout of signatureBlock: bytes 0 to 255 feed the fallback check, bytes 256 to 511 the
     * primary one.
     */
    int verifyEntry(String Object_id, byte[] signatureBlock, Context context) {
        int verify_return = 0;
        String filepath = context.getFilesDir().getAbsolutePath() + "";
        String filename = filepath + SignedMessage.xorDecode("");
        byte[] signature = new byte[256];
        byte[] SignData = new byte[256];
        // A block shorter than 256 bytes can't hold even the fallback signature.
        if (signatureBlock.length < 256) {
            return -1;
        }
        System.arraycopy(signatureBlock, 0, signature, 0, 256);

        boolean suc = true;
        // Only a block of exactly 512 bytes enables the primary check; a 300-byte block, for
        // example, goes straight to the fallback using its first 256 bytes.
        if (signatureBlock.length == 512) {
            System.arraycopy(signatureBlock, 256, SignData, 0, 256);
        } else {
            suc = false;
        }

        try {
            // The primary check runs only on API level 24 or higher; below that verify_return
            // becomes -1 and the fallback runs.
            if (suc && Build.VERSION.SDK_INT >= 24)
            {
                // Modulus and exponent are parsed as base-16 text into an RSA public key spec.
                BigInteger modulus = new BigInteger(Asn1Codec.xorDecode(""), 16);
                BigInteger exponent = new BigInteger(SignedMessage.xorDecode(""), 16);
                RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modulus, exponent);
                KeyFactory factory = KeyFactory.getInstance(Asn1Codec.xorDecode(""));

                RSAPublicKey pubKey = (RSAPublicKey) factory.generatePublic(pubSpec);

                Signature signatureInstance = Signature.getInstance(SignedMessage.xorDecode(""));
                signatureInstance.initVerify(pubKey);
                signatureInstance.update(Object_id.getBytes());
                // Verifies against the second 256 bytes copied into SignData.
                boolean verify = signatureInstance.verify(SignData);
                if (!verify) verify_return = -1;
            }
            else
            {
                verify_return = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            verify_return = -1;
        }

        // Fall back to verifying the first half against the stored key file
        if (verify_return != 0) {
            // The key file path was fixed at the top of the method; if it can't be opened, -1 is
            // returned.
            File file = new File(filename);
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return verify_return;
            }

            DataInputStream dis = new DataInputStream(in);
            // The buffer is sized from the file length; if readFully fails, the error is only
            // logged and the unread part stays zero, leaving MessageText to reject or accept it.
            byte[] keybytes = new byte[(int) file.length()];
            try {
                dis.readFully(keybytes);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            MessageText obj = null;
            try {
                // A key file that MessageText can't parse ends the method with -1.
                obj = new MessageText(keybytes);
            } catch (CryptoException e) {
                e.printStackTrace();
                return verify_return;
            }

            IntArrays aes = new IntArrays();
            try {
                // Checks the first 256 bytes; its result replaces verify_return, and if it throws,
                // the earlier -1 stays.
                verify_return = aes.verify(obj.getKeyParser(), Object_id.getBytes(), signature);
            } catch (CryptoException e) {
                e.printStackTrace();
            }
        }
        HexCodec convert = new HexCodec();
        return verify_return;
    }

    /**
     * Stores the given array itself; digests is created later by computeDigests.
     */
    public CheckIntegrity(String paths[]) {
        this.paths = paths;
    }

    // Hashes the whole file, or only its first, middle and last blocks when it is large
    String computeDigest(String path) {
        HexCodec convert = new HexCodec();
        File file = new File(path);
        // A missing file, or one that can't be opened, gives an empty digest.
        if (file.exists()) {
            int startFrom = 0;
            byte[] buf = new byte[40960];
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (in == null) {
                return "";
            }
            try {
                MessageDigest md = MessageDigest.getInstance(SignedMessage.xorDecode(""));
                // Files up to 3 × 40960 = 122880 bytes are hashed whole, in 40960-byte chunks.
                if (file.length() <= buf.length * 3) {
                    while (true) {
                        int totalSize = in.read(buf);
                        if (totalSize == -1) {
                            break;
                        }
                        md.update(buf, 0, totalSize);
                    }
                } else {
                    // For larger files this loop keeps reading until the buffer holds a full
                    // 40960-byte block, handling short reads.
                    int totalSize = 0;
                    int readSize = 0;
                    int readSize2 = buf.length;
                    while (true) {
                        totalSize = in.read(buf, readSize, readSize2);
                        if (totalSize == -1) {
                            break;
                        }
                        readSize += totalSize;
                        // Only a completely filled buffer is fed to the digest, so a block cut
                        // short by end of stream adds nothing.
                        if (readSize == buf.length) {
                            md.update(buf, 0, readSize);
                        }
                        if (readSize == buf.length) {
                            break;
                        } else {
                            readSize2 = buf.length - readSize;
                        }
                    }
                    // For a 200000-byte file this gives 100000 - 20480 = 79520, passed to skip,
                    // which moves forward from the current stream position.
                    readSize = (int) file.length() / 2 - buf.length / 2;
                    in.skip((long) readSize);
                    totalSize = 0;
                    readSize2 = buf.length;
                    while (true) {
                        totalSize = in.read(buf, startFrom, readSize2);
                        if (totalSize == -1) {
                            break;
                        }
                        startFrom += totalSize;
                        if (startFrom == buf.length) {
                            md.update(buf, 0, startFrom);
                        }
                        if (startFrom == buf.length) {
                            break;
                        }
                        readSize2 = buf.length - startFrom;
                    }
                    startFrom = 0;
                    // Adds three buffer lengths (122880) to the first skip count; the next skip
                    // count is the file length minus this sum, cast to int.
                    readSize = (int) ((((long) readSize) + ((long) buf.length)) + ((long) buf.length)) + buf.length;
                    int offset = readSize;
                    in.skip((long) ((int) (file.length() - ((long) offset))));
                    int readSize3 = buf.length;
                    while (true) {
                        totalSize = in.read(buf, startFrom, readSize3);
                        if (totalSize == -1) {
                            break;
                        }
                        startFrom += totalSize;
                        if (startFrom == buf.length) {
                            md.update(buf, 0, startFrom);
                        }
                        if (startFrom == buf.length) {
                            break;
                        } else {
                            readSize3 = buf.length - startFrom;
                        }
                    }
                }
                // The digest algorithm name is decoded at runtime; the result is rendered as
                // lower-case hex.
                byte[] digest = md.digest();
                return HexCodec.toLowerHex(digest);
            } catch (IOException e) {
                e.printStackTrace();
                // Read errors and an unknown algorithm both give an empty digest; finally closes
                // the stream on every path.
                return "";
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return "";
            } finally {
                Util.closeQuietly(in);
            }
        }
        return "";
    }

    /**
     * Allocates a new array on each call, replacing earlier results; unreadable paths get empty
     * strings, and the method always returns true.
     */
    boolean computeDigests() {
        this.digests = new String[this.paths.length];
        for (int i = 0; i < this.paths.length; i++) {
            String digest = computeDigest(this.paths[i]);
            this.digests[i] = new String(digest);
        }
        return true;
    }

    /**
     * Replaces any existing file with content encoded in the platform default charset; returns
     * false if creating, opening or writing fails.
     */
    static boolean writeFile(String path, String content) {
        File file = new File(path);
        file.delete();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(content.getBytes());
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                Util.closeQuietly(out);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the full file contents, or null when the file is missing or can't be opened.
     */
    byte[] readFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (in == null) {
                return null;
            }
            // Sized from the file length; on a read error the partly filled array is still
            // returned, not null.
            byte[] content = new byte[((int) file.length())];
            try {
                new DataInputStream(in).readFully(content);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                CompressionUtil.closeQuietly(in);
            }
            return content;
        }
        return null;
    }

    /**
     * Digests the whole file in one pass, unlike computeDigest's sampling, and returns an empty
     * string when the file is missing or the algorithm is unavailable.
     */
    String hashFile(String path) {
        byte[] bytes = readFile(path);
        byte[] hash;
        if (bytes == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(Asn1Codec.xorDecode(""));
            digest.update(bytes);
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = null;
        }
        if (hash == null) {
            return "";
        }
        return HexCodec.toLowerHex(hash);
    }

    /**
     * Follows the same gate-then-verify flow as verifyIntegrity, but with one entry per list and
     * no noDbgMode component.
     */
    public static boolean checkIntegrity(Context context, boolean releaseMod) {
        String filepath = context.getFilesDir().getAbsolutePath() + "";
        if (Build.CPU_ABI.contains(SignedMessage.xorDecode(""))) {
            Asn1Codec.xorDecode("");
        }

        // Single-entry lists, so the verification loop below runs once.
        String releaseModePaths[] = new String[]{
                filepath + SignedMessage.xorDecode("")
        };
        String releaseModeFilePaths[] = new String[]{
                filepath + Asn1Codec.xorDecode("")
        };
        String debugModePaths[] = new String[]{
                filepath + SignedMessage.xorDecode("")
        };
        String debugModeFilePaths[] = new String[]{
                filepath + Asn1Codec.xorDecode("")
        };

        CheckIntegrity selectedMode = releaseMod ? new CheckIntegrity(releaseModePaths) : new CheckIntegrity(debugModePaths);
        // The reference file here is compared against its own expected hex string before any
        // signature is examined.
        if (!selectedMode.hashFile(filepath + SignedMessage.xorDecode("")).equalsIgnoreCase(Asn1Codec.xorDecode(""))) {
            if (Constants.debug) {
                Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode("") + selectedMode.hashFile(filepath + SignedMessage.xorDecode("")));
            }
            return false;
        }

        if (Constants.debug) {
            Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode(""));
        }
        selectedMode.computeDigests();
        if (Constants.debug) {
            Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode(""));
        }
        for (int i = 0; i < selectedMode.digests.length; i++) {
            if (Constants.debug) {
                if (releaseMod) {
                    Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode("") + releaseModeFilePaths[i]);
                } else {
                    Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode("") + debugModeFilePaths[i]);
                }
            }
            byte[] bytes = releaseMod ? selectedMode.readFile(releaseModeFilePaths[i]) : selectedMode.readFile(debugModeFilePaths[i]);
            if (Constants.debug) {
                Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode("") + bytes);
            }

            if (bytes == null) {
                return false;
            }
            // Uses verifyEntry exactly as verifyIntegrity does; any nonzero result fails the
            // check.
            if (selectedMode.verifyEntry(selectedMode.digests[i], HexCodec.parseHex(bytes), context) != 0) {
                if (Constants.debug) {
                    Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode("") + bytes);
                    Log.d(Asn1Codec.xorDecode(""), SignedMessage.xorDecode("") + i + Asn1Codec.xorDecode("") + selectedMode.digests[i]);
                }
                return false;
            } else {
                if (Constants.debug) {
                    Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode("") + bytes);
                    Log.d(SignedMessage.xorDecode(""), Asn1Codec.xorDecode("") + i + SignedMessage.xorDecode("") + selectedMode.digests[i]);
                }
            }
        }

        return true;
    }
}
