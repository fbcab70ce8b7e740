/*
 * Converts between raw bytes and hexadecimal text. formatHex walks the input in rows of 16 bytes
 * and turns each nibble into a digit through FileUtils.digitChar. It forces the case and can put a
 * separator between bytes. The four toXxxHex helpers only fix its two flags. parseHex goes the
 * other way, reading two characters per byte, and returns null for input of odd length.
 */
package com.dalleria.mvaccine.crypto;

public final class HexCodec
{

    public static String formatHex(byte data[], int upperCase, int spaced)
    {
        int length = data.length;
        // The loop runs up to and including lastLine, so a length that is a multiple of 16 gets
        // one extra row with count 0. For 32 bytes the rows are 0, 1 and 2, and row 2 writes
        // nothing. Rows are joined with no break between them.
        int lastLine = length / 16;
        StringBuffer result = new StringBuffer(256);
        for(int line = 0; line <= lastLine; line++)
        {
            StringBuffer lineBuffer = new StringBuffer(83);
            int offset = line * 16;
            int count = Math.min(16, length - offset);
            for(int n = 0; n < count; n++)
            {
                // The shift sign-extends a negative byte, but the mask keeps only four bits. For
                // (byte)0xA7 the high digit is from 0xA and the low digit from 0x7.
                char high = FileUtils.digitChar(data[offset + n] >> 4 & 0xf, 16);
                char low = FileUtils.digitChar(data[offset + n] & 0xf, 16);
                if(upperCase == 0)
                {
                    lineBuffer.append(Character.toLowerCase(high));
                    lineBuffer.append(Character.toLowerCase(low));
                } else
                {
                    lineBuffer.append(Character.toUpperCase(high));
                    lineBuffer.append(Character.toUpperCase(low));
                }
                // No separator goes after the final byte of the last row.
                if(spaced == 1 && (line != lastLine || n != count - 1))
                    lineBuffer.append(TextDecoder.decodeString(""));
            }

            result.append(lineBuffer.toString());
        }

        return result.toString();
    }

    public static byte[] parseHex(byte hex[])
    {
        // Odd-length input returns null instead of throwing, so callers must check for null.
        if(hex.length % 2 == 1)
            return null;
        byte result[] = new byte[hex.length / 2];
        for(int i = 0; i < hex.length; i += 2)
        {
            int high;
            // Codes of 97 ('a') and above count as lowercase letters, codes below 65 ('A') as
            // digits, and the rest as uppercase letters. No character is rejected.
            if(hex[i] >= 97)
                high = 0xa + (hex[i] - 97);
            else
            if(hex[i] < 65)
                high = hex[i] - 48;
            else
                high = 0xa + (hex[i] - 65);
            int low;
            // Same mapping as the high digit, but the branches are tested in a different order.
            if(hex[i + 1] >= 97)
                low = 0xa + (hex[i + 1] - 97);
            else
            if(hex[i + 1] >= 65)
                low = 0xa + (hex[i + 1] - 65);
            else
                low = hex[i + 1] - 48;
            // For "7f", high is 7 and low is 15, giving 0x70 + 0x0F = 0x7F. The addition cannot
            // carry because high << 4 leaves the low nibble zero.
            result[i / 2] = (byte)(high << 4);
            result[i / 2] += (byte)low;
        }

        return result;
    }

    public static byte[] parseHex(String s)
    {
        // getBytes uses the platform default charset.
        return parseHex(s.getBytes());
    }

    public static String toLowerHex(byte data[])
    {
        return formatHex(data, 0, 0);
    }

    public static String toLowerHexSpaced(byte data[])
    {
        return formatHex(data, 0, 1);
    }

    public static String toUpperHex(byte data[])
    {
        return formatHex(data, 1, 0);
    }

    public static String toUpperHexSpaced(byte data[])
    {
        return formatHex(data, 1, 1);
    }
}
