package com.dalleria.mvaccine.crypto;

/**
 * SHA-1 built on a 4-byte word buffer. Bytes are packed big-endian into 32-bit words, and every 16
 * words (64 bytes) trigger one compression. finish returns the 20-byte result and resets the
 * instance for reuse.
 */
public final class Sha1Digest {
    private int schedule[];
    private byte buffer[];
    private int bufferOffset;
    private int wordIndex;
    private long byteCount;
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private static final int ROUND1_K = 1518500249;
    private static final int ROUND2_K = 1859775393;
    private static final int ROUND3_K = -1894007588;
    private static final int ROUND4_K = -899497514;
    private static final int DIGEST_SIZE = 20;

    /**
     * Writes the 64-bit message bit length big-endian into words 14 and 15. If 15 or more words
     * are already filled there is no room for it. The current block is then compressed first, and
     * the length goes into a fresh, zeroed block.
     */
    protected void processLength(long bitLength) {
        if (wordIndex > 14) {
            compress();
        }
        schedule[14] = (int) (bitLength >>> 32 & -1L);
        schedule[15] = (int) (bitLength & -1L);
    }


    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        // Standard SHA-1 initial chaining values.
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = -1009589776;
        wordIndex = 0;
        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }


    /**
     * Any bytes already passed to update before this call are included in the result.
     */
    public byte[] digest(byte input[]) {
        byte[] result = new byte[DIGEST_SIZE];
        update(input, 0, input.length);
        finish(result, 0);
        return result;
    }


    public void update(byte input) {
        buffer[bufferOffset++] = input;
        if (bufferOffset == buffer.length) {
            processBlock(buffer, 0);
            bufferOffset = 0;
        }
        byteCount++;
    }


    protected void compress() {
        // Message expansion: words 16 to 79 are derived from the 16 input words.
        for (int i = 16; i <= 79; i++) {
            schedule[i] = rotl((schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14]
                    ^ schedule[i - 16]), 1);
        }


        int A = h0;
        int B = h1;
        int C = h2;
        int D = h3;
        int E = h4;


        for (int i = 0; i <= 19; i++) {
            int T = rotl(A, 5) + choose(B, C, D) + E + schedule[i] + ROUND1_K;
            E = D;
            D = C;
            C = rotl(B, 30);
            B = A;
            A = T;
        }


        for (int i = 20; i <= 39; i++) {
            int T = rotl(A, 5) + parity(B, C, D) + E + schedule[i] + ROUND2_K;
            E = D;
            D = C;
            C = rotl(B, 30);
            B = A;
            A = T;
        }


        for (int i = 40; i <= 59; i++) {
            int T = rotl(A, 5) + majority(B, C, D) + E + schedule[i] + ROUND3_K;
            E = D;
            D = C;
            C = rotl(B, 30);
            B = A;
            A = T;
        }


        for (int i = 60; i <= 79; i++) {
            int T = rotl(A, 5) + parity(B, C, D) + E + schedule[i] + ROUND4_K;
            E = D;
            D = C;
            C = rotl(B, 30);
            B = A;
            A = T;
        }


        h0 = h0 + A;
        h1 = h1 + B;
        h2 = h2 + C;
        h3 = h3 + D;
        h4 = h4 + E;


        // This zeroing is required because pad and processLength rely on the unused words of the
        // next block being zero.
        wordIndex = 0;
        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }

    public void digestInto(byte retBuf[], byte srcBuf[]) {
        update(srcBuf, 0, srcBuf.length);
        finish(retBuf, 0);
    }

    private void writeWord(int word, byte[] out, int offset) {
        out[offset] = (byte) (word >>> 24);
        out[offset + 1] = (byte) (word >>> 16);
        out[offset + 2] = (byte) (word >>> 8);
        out[offset + 3] = (byte) word;
    }


    public int finish(byte output[], int offset) {
        pad();
        writeWord(h0, output, offset);
        writeWord(h1, output, offset + 4);
        writeWord(h2, output, offset + 8);
        writeWord(h3, output, offset + 12);
        writeWord(h4, output, offset + 16);
        reset();
        return DIGEST_SIZE;
    }


    public void pad() {
        // The length is taken before the 0x80 marker and zero fill are added, because those bytes
        // go through update and raise byteCount. Example: "abc" gives 24.
        long bitLength = byteCount << 3;
        update((byte) -128);
        // This pads only to a word boundary. The words between here and the length are the zeros
        // left by reset or compress.
        while (bufferOffset != 0) {
            update((byte) 0);
        }
        processLength(bitLength);
        compress();
    }


    protected void processBlock(byte input[], int offset) {
        schedule[wordIndex++] =
                ((input[offset] & 0xff) << 24) |
                        ((input[offset + 1] & 0xff) << 16) |
                        ((input[offset + 2] & 0xff) << 8) |
                        (input[offset + 3] & 0xff);


        if (wordIndex == 16) {
            compress();
        }
    }


    private int rotl(int x, int y) {
        return ((x) << (y)) | (x >>> (32 - y));
    }


    private int parity(int x, int y, int z) {
        return (x ^ y ^ z);
    }


    private int choose(int x, int y, int z) {
        return ((x & y) | ((~x) & z));
    }


    private int majority(int x, int y, int z) {
        return ((x & y) | (x & z) | (y & z));
    }


    public void update(byte input[], int offset, int repeat) {
        // Drains a partly filled word first so the direct word reads below stay aligned.
        while ((bufferOffset != 0) && (repeat > 0)) {
            update(input[offset]);
            offset++;
            repeat--;
        }
        // Whole words go straight from the input into the schedule and skip the byte buffer, so
        // byteCount is advanced here by hand. The strict '>' leaves at least one byte for the loop
        // below.
        while (repeat > buffer.length) {
            processBlock(input, offset);
            offset = offset + buffer.length;
            repeat = repeat - buffer.length;
            byteCount = byteCount + buffer.length;
        }
        while (repeat > 0) {
            update(input[offset]);
            offset++;
            repeat--;
        }
    }


    public Sha1Digest() {
        schedule = new int[80];
        buffer = new byte[4];
        bufferOffset = 0;
        reset();
    }
}
