/*
 * Produces pseudo-random bytes by hashing a counter and a per-instance random salt with SHA-1, one
 * 20-byte block at a time. generate asks nextBlock for as many blocks as it needs and copies whole
 * blocks plus a cut final one, and each nextBlock call advances seed so successive blocks are
 * hashed from different counters. While the static zeroFill flag is set, every instance returns
 * bytes of value 48 instead.
 */
package com.dalleria.mvaccine.crypto;

import java.security.SecureRandom;

public final class KeystreamGenerator {

    public byte[] block;
    public byte[] salt;
    public short seed;
    public int blockSize;

    public static boolean zeroFill = false;

    public KeystreamGenerator() {
		this.blockSize = 20;
		this.salt = new byte[20];
		new SecureRandom().nextBytes(this.salt);
		this.seed = 0;
		this.block = new byte[blockSize];
	}

    public KeystreamGenerator(short arrayOffset) {
        blockSize = 20;
        salt = new byte[20];
        new SecureRandom().nextBytes(salt);
        seed = arrayOffset;
        block = new byte[blockSize];
    }

    public byte[] generate(int length) {
        if (zeroFill) {
            byte[] result = new byte[length];
            for (int i = 0; i < length; ++i) {
                result[i] = 48;
            }
            return result;
        }
        byte[] newArray = new byte[length];

        int bytesCopied = 0;

        // The test is strict, so a remainder of exactly 20 goes to the final copy: for length 40
        // the loop copies one block and the final step the second, for 45 two blocks then 5 bytes.
        while (length - bytesCopied > blockSize) {
            nextBlock();
            System.arraycopy(block, 0, newArray, bytesCopied, blockSize);
            bytesCopied += blockSize;
        }

        if (length - bytesCopied > 0) {
            nextBlock();
            System.arraycopy(block, 0, newArray, bytesCopied, length - bytesCopied);
        }

        return newArray;
    }

    void nextBlock() {

        // seed as four hex digits followed by six fixed bytes
        byte[] seedChars = new byte[10];
        // Each nibble becomes an uppercase hex digit, so seed 26 is written as 001A.
        seedChars[0] = (byte) ((seed >> 12) & 0x0F);
        seedChars[1] = (byte) ((seed >> 8) & 0x0F);
        seedChars[2] = (byte) ((seed >> 4) & 0x0F);
        seedChars[3] = (byte) (seed & 0x0F);

        seedChars[0] += seedChars[0] < 10 ? '0' : ('A' - 10);
        seedChars[1] += seedChars[1] < 10 ? '0' : ('A' - 10);
        seedChars[2] += seedChars[2] < 10 ? '0' : ('A' - 10);
        seedChars[3] += seedChars[3] < 10 ? '0' : ('A' - 10);
        seedChars[4] = 14;
        seedChars[5] = 2;
        seedChars[6] = 5;
        seedChars[7] = 10;
        seedChars[8] = 12;
        seedChars[9] = 13;

        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(seedChars, 0, seedChars.length);
        sha1.update(salt, 0, salt.length);
        sha1.finish(block, 0);
        seed++;
    }
}
