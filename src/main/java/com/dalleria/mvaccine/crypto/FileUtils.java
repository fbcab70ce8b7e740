/*
 * Static helpers for whole-file reads, writes and appends, for byte and character conversions, and
 * for two-digit-year date arithmetic. The file helpers catch and print I/O errors instead of
 * throwing. Callers see a failure only as a false result from writeFile or, when readFile cannot
 * open the file, as an empty array.
 */
package com.dalleria.mvaccine.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

    /**
     * True for the C0 controls up to 0x1F and for DEL through the C1 range, 0x7F to 0x9F.
     */
    public static boolean isControl(char c) {
        return c <= '\237' && (c <= '\037' || c >= '\177');
    }

    /**
     * Both dates go through parseDateDays, so "240228" to "240301" gives 8827 - 8825 = 2, across
     * the leap day.
     */
    public static int daysBetween(byte first[], byte second[]) {
        return parseDateDays(second) - parseDateDays(first);
    }

    // Decodes one- to three-byte UTF-8 sequences; the result ends with a single NUL.
    public static char[] decodeUtf8(byte src[], int len) {
        char out[] = new char[len * 2 + 2];
        int oi = 0;
        // The lead byte C3 followed by A9 gives (0x03 << 6) + 0x29 = 0xE9. Four-byte leads and
        // lone continuation bytes become '?' and consume one byte.
        for (int ii = 0; ii < len; ii++)
            if ((src[ii] & 0x80) == 0) {
                out[oi++] = (char) src[ii];
            } else if ((src[ii] & 0xe0) == 192) {
                char tc1 = (char) ((src[ii] & 0x1f) << 6);
                out[oi++] = (char) (tc1 + (src[++ii] & 0x3f));
            } else if ((src[ii] & 0xf0) == 224) {
                char tc1 = (char) (((src[ii] & 0xf) << 12) + ((src[++ii] & 0x3f) << 6));
                out[oi++] = (char) (tc1 + (src[++ii] & 0x3f));
            } else {
                out[oi++] = '?';
            }

        // The second zero is written past oi and the copy drops it, so the returned array ends
        // with one terminator.
        out[oi++] = 0;
        out[oi] = 0;
        char ret[] = new char[oi];
        System.arraycopy(out, 0, ret, 0, oi);
        return ret;
    }

    public static void appendFile(String path, byte data[]) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, true);
            out.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    public static byte[] readFile(String path) {
        File file = new File(path);
        // For a missing file the length is 0 and the open then fails, so the caller receives an
        // empty array.
        int fileSize = (int) file.length();
        byte contents[] = new byte[fileSize];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            fis.read(contents);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }
        return contents;
    }

    /**
     * secure is passed as the FileOutputStream append flag: false truncates the file and true
     * appends to it.
     */
    public static boolean writeFile(String path, byte data[], boolean secure) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path, secure);
            fos.write(data);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
        return false;
    }

    // Day count for a six-digit YYMMDD date.
    public static int parseDateDays(byte src[]) {
        int[] month_days = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int year = (src[0] - 48) * 10 + (src[1] - 48);
        int month = (src[2] - 48) * 10 + (src[3] - 48);
        int day = (src[4] - 48) * 10 + (src[5] - 48);
        // Leap days count every year divisible by 4, starting at year 00: January and February add
        // (year + 3) / 4, later months add year / 4 + 1. For "240301" this gives 24 * 365 + 59 + 1
        // + 7 = 8827.
        return year * 365 + month_days[month - 1] + day + ( month <= 2 ? (year + 3) / 4 : year / 4 + 1 );
    }

    public static void appendRange(String path, byte data[], int offset, int length) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, true);
            out.write(data, offset, length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Returns '\0' for a value outside the radix or a radix outside 2 to 36. Values of 10 and up
     * add 'W' (87), so 10 becomes 'a'.
     */
    public static char digitChar(int value, int radix) {
        if (value >= radix || value < 0)
            return '\0';
        if (radix < 2 || radix > 36)
            return '\0';
        if (value < 10)
            return (char) (value + ('0'));
        else
            return (char) (value + ('W'));
    }

    /**
     * Big-endian order: 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int a) {
        return new byte[] {(byte)(a >>> 24), (byte)(a >>> 16), (byte)(a >>> 8), (byte)a};
    }

    /**
     * Uses the platform default charset.
     */
    public static byte[] toBytes(String s) {
        return s.getBytes();
    }

    public static boolean bytesEqual(byte a[], byte b[]) {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i])
                return false;

        return true;
    }

    /**
     * A null stream is skipped, so this can run from finally even when the open failed.
     */
    public static void closeQuietly(FileInputStream fis) {
        if (fis != null)
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    public static byte[] emptyBytes(int len) {
        byte tmpBuf[] = new byte[0];
        return tmpBuf;
    }

    public static void closeQuietly(FileOutputStream fos) {
        if (fos != null)
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
}
