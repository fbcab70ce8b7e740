package com.dalleria.mvaccine.crypto;

/**
 * Standard Base64 with '+', '/' and '=' padding. Encoding adds no line breaks, and decoding
 * accepts none.
 */
public final class Base64Codec {
    private static final byte[] ALPHABET = {
            //0        1        2        3        4        5        6        7
            (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',

            //8        9        10       11       12       13       14       15
            (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',

            //16       17       18       19       20       21       22       23
            (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',

            //24       25       26       27       28       29       30       31
            (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',

            //32       33       34       35       36       37       38       39
            (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',

            //40       41       42       43       44       45       46       47
            (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',

            //48       49       50       51       52       53       54       55
            (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',

            //56       57       58       59       60       61       62       63
            (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+', (byte) '/'
    };

    /**
     * Characters outside the alphabet, including '=', stay 0 here and decode as the value 0. Only
     * indices 0 to 127 exist, so a larger char or a negative byte throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final byte[] DECODE = new byte[128];

    static {
        for (int i = 'A'; i <= 'Z'; ++i) {
            DECODE[i] = (byte) (i - 'A');
        }

        for (int i = 'a'; i <= 'z'; ++i) {
            DECODE[i] = (byte) ((i - 'a') + 26);
        }

        for (int i = '0'; i <= '9'; ++i) {
            DECODE[i] = (byte) ((i - '0') + 52);
        }

        DECODE['+'] = 62;
        DECODE['/'] = 63;
    }

    /**
     * Input must be whole groups of four characters, at least four, with no whitespace; anything
     * shorter throws on charAt. Output sizes: "TQ==" gives 1 byte, "TWE=" gives 2 and "TWFu" gives
     * 3.
     */
    public static byte[] decode(String src) {
        byte[] dst;

        if (src.charAt(src.length() - 2) == '=') {
            dst = new byte[((src.length() / 4) - 1) * 3 + 1];
        } else if (src.charAt(src.length() - 1) == '=') {
            dst = new byte[((src.length() / 4) - 1) * 3 + 2];
        } else {
            dst = new byte[(src.length() / 4) * 3];
        }

        int index = 0;
        int dstIndex = 0;
        // Stops before the final group, which is handled below because it may hold padding.
        while (index < src.length() - 4) {
            byte c0 = DECODE[src.charAt(index)];
            byte c1 = DECODE[src.charAt(index + 1)];
            byte c2 = DECODE[src.charAt(index + 2)];
            byte c3 = DECODE[src.charAt(index + 3)];

            // Each character carries 6 bits. The byte cast drops the high bits that were shifted
            // past 8.
            dst[dstIndex] = (byte) ((c0 << 2) | (c1 >> 4));
            dst[dstIndex + 1] = (byte) ((c1 << 4) | (c2 >> 2));
            dst[dstIndex + 2] = (byte) ((c2 << 6) | c3);

            index += 4;
            dstIndex += 3;
        }

        if (src.charAt(src.length() - 2) == '=') {
            byte c0 = DECODE[src.charAt(src.length() - 4)];
            byte c1 = DECODE[src.charAt(src.length() - 3)];

            dst[dst.length - 1] = (byte) ((c0 << 2) | (c1 >> 4));
        } else if (src.charAt(src.length() - 1) == '=') {
            byte c0 = DECODE[src.charAt(src.length() - 4)];
            byte c1 = DECODE[src.charAt(src.length() - 3)];
            byte c2 = DECODE[src.charAt(src.length() - 2)];

            dst[dst.length - 2] = (byte) ((c0 << 2) | (c1 >> 4));
            dst[dst.length - 1] = (byte) ((c2 >> 2) | (c1 << 4));
        } else {
            byte c0 = DECODE[src.charAt(src.length() - 4)];
            byte c1 = DECODE[src.charAt(src.length() - 3)];
            byte c2 = DECODE[src.charAt(src.length() - 2)];
            byte c3 = DECODE[src.charAt(src.length() - 1)];

            dst[dst.length - 3] = (byte) ((c0 << 2) | (c1 >> 4));
            dst[dst.length - 2] = (byte) ((c1 << 4) | (c2 >> 2));
            dst[dst.length - 1] = (byte) (c3 | (c2 << 6));
        }

        return dst;
    }

    /**
     * Same rules as the String version, reading one byte per character.
     */
    public static byte[] decode(byte[] src) {
        byte[] dst;

        if (src[src.length - 2] == '=') {
            dst = new byte[((src.length / 4) - 1) * 3 + 1];
        } else if (src[src.length - 1] == '=') {
            dst = new byte[((src.length / 4) - 1) * 3 + 2];
        } else {
            dst = new byte[(src.length / 4) * 3];
        }

        int index = 0;
        int dstIndex = 0;
        while (index < src.length - 4) {
            byte c0 = DECODE[src[index]];
            byte c1 = DECODE[src[index + 1]];
            byte c2 = DECODE[src[index + 2]];
            byte c3 = DECODE[src[index + 3]];

            dst[dstIndex] = (byte) ((c0 << 2) | (c1 >> 4));
            dst[dstIndex + 1] = (byte) ((c1 << 4) | (c2 >> 2));
            dst[dstIndex + 2] = (byte) ((c2 << 6) | c3);

            index += 4;
            dstIndex += 3;
        }

        if (src[src.length - 2] == '=') {
            byte c0 = DECODE[src[src.length - 4]];
            byte c1 = DECODE[src[src.length - 3]];

            dst[dst.length - 1] = (byte) ((c0 << 2) | (c1 >> 4));
        } else if (src[src.length - 1] == '=') {
            byte c0 = DECODE[src[src.length - 4]];
            byte c1 = DECODE[src[src.length - 3]];
            byte c2 = DECODE[src[src.length - 2]];

            dst[dst.length - 2] = (byte) ((c0 << 2) | (c1 >> 4));
            dst[dst.length - 1] = (byte) ((c2 >> 2) | (c1 << 4));
        } else {
            byte c0 = DECODE[src[src.length - 4]];
            byte c1 = DECODE[src[src.length - 3]];
            byte c2 = DECODE[src[src.length - 2]];
            byte c3 = DECODE[src[src.length - 1]];

            dst[dst.length - 3] = (byte) ((c0 << 2) | (c1 >> 4));
            dst[dst.length - 2] = (byte) ((c1 << 4) | (c2 >> 2));
            dst[dst.length - 1] = (byte) (c3 | (c2 << 6));
        }

        return dst;
    }

    /**
     * Output length is 4 * ceil(n / 3). For example, 4 bytes give 8 characters ending in "==", 5
     * bytes give 8 ending in "=", and empty input gives an empty array.
     */
    public static byte[] encode(byte[] src) {
        byte[] dst;
        int remainder = src.length % 3;

        if (remainder == 0) {
            dst = new byte[src.length * 4 / 3];
        } else {
            dst = new byte[((src.length / 3) + 1) * 4];
        }

        // Only whole 3-byte groups go through the loop. The 1 or 2 leftover bytes are padded in
        // the switch.
        int iterations = src.length - remainder;
        int index = 0;
        int dstIndex = 0;

        while (index < iterations) {
            int i1 = src[index] & 0xFF;
            int i2 = src[index + 1] & 0xFF;
            int i3 = src[index + 2] & 0xFF;

            dst[dstIndex] = ALPHABET[(i1 >>> 2) & 0x3F];
            // The 0x3F mask keeps the low 6 bits and discards bits of the previous byte left over
            // from the shift.
            dst[dstIndex + 1] = ALPHABET[((i1 << 4) | (i2 >>> 4)) & 0x3F];
            dst[dstIndex + 2] = ALPHABET[((i2 << 2) | (i3 >>> 6)) & 0x3F];
            dst[dstIndex + 3] = ALPHABET[i3 & 0x3F];

            index += 3;
            dstIndex += 4;
        }

        switch (remainder) {
            case 1: {
                int c0 = src[src.length - 1] & 0xFF;

                dst[dst.length - 4] = ALPHABET[(c0 >>> 2) & 0x3F];
                dst[dst.length - 3] = ALPHABET[(c0 << 4) & 0x3F];
                dst[dst.length - 2] = '=';
                dst[dst.length - 1] = '=';

                break;
            }
            case 2: {
                int c0 = src[src.length - 2] & 0xFF;
                int c1 = src[src.length - 1] & 0xFF;

                dst[dst.length - 4] = ALPHABET[(c0 >>> 2) & 0x3F];
                dst[dst.length - 3] = ALPHABET[((c0 << 4) | (c1 >>> 4)) & 0x3F];
                dst[dst.length - 2] = ALPHABET[(c1 << 2) & 0x3F];
                dst[dst.length - 1] = '=';

                break;
            }
            default:
                break;
        }

        return dst;
    }
}
