/*
 * Assembles a length-prefixed byte packet from a header, a data block and an optional text field.
 * The overloads take the header from a MessageText signature and the data from a SignedMessage
 * trailer, and all of them end in the byte-array form. Each section is preceded by a one-byte
 * length, and the last length byte is zero when no text is given.
 */
package com.dalleria.mvaccine.crypto;

public final class PacketBuilder {
    /**
     * For a 4-byte header, 10 data bytes and no extra text, the array has 17 bytes: index 0 holds
     * 4, indices 1 to 4 hold the header, index 5 holds 10, indices 6 to 15 hold the data, and
     * index 16 holds the zero that ends the packet.
     */
    public byte[] buildPacket(byte[] header, byte[] data, String extra) throws CryptoException {
        byte[] packet;
        byte[] obfuscated;
        byte extraLen = 0;
        // The constant 3 covers the three length prefixes, one each for header, data and extra.
        if (extra != null) {
            packet = new byte[header.length + 3 + data.length + extra.length()];
        } else {
            packet = new byte[header.length + 3 + data.length];
        }
        packet[0] = (byte) (header.length & 255);
        System.arraycopy(header, 0, packet, 1, header.length);
        int pos = 1 + header.length;
        int pos2 = pos + 1;
        packet[pos] = (byte) data.length;
        System.arraycopy(data, 0, packet, pos2, data.length);
        int finalLen = pos2 + data.length;
        if (extra != null) {
            // The text is encoded with the platform default charset and passed through xor before
            // it is copied after its length byte.
            obfuscated = xor(extra.getBytes());
            byte len = (byte) (obfuscated.length & 255);
            packet[finalLen] = len;
            System.arraycopy(obfuscated, 0, packet, finalLen + 1, obfuscated.length);
            extraLen = len;
            return packet;
        }
        packet[finalLen] = 0;
        return packet;
    }

    /**
     * Parses sigBytes as a MessageText so that its signature becomes the header, while the message
     * trailer becomes the data.
     */
    public byte[] buildPacket(byte[] sigBytes, SignedMessage msg, String extra) throws CryptoException {
        MessageText sigMsg = new MessageText(sigBytes);
        return buildPacket(sigMsg.getSignature(), msg.getTrailer(), extra);
    }

    public byte[] xor(byte[] data) {
        byte[] key = new byte[0];
        byte[] result = new byte[data.length];
        int ki = 0;
        for (int i = 0; i < data.length; i++) {
            if (ki >= key.length) {
                ki = 0;
            }
            result[i] = (byte) (data[i] ^ key[ki]);
            ki++;
        }
        return result;
    }

    public byte[] buildPacket(MessageText msg, byte[] tag, String extra) throws CryptoException {
        return buildPacket(msg.getSignature(), tag, extra);
    }

    /**
     * Passes a null extra, so the packet ends with a zero length byte.
     */
    public byte[] buildPacket(byte[] sigBytes, SignedMessage msg) throws CryptoException {
        return buildPacket(sigBytes, msg, null);
    }
}
