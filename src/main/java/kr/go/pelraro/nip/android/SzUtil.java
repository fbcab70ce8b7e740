package kr.go.pelraro.nip.android;

/**
 * Byte helpers for ResourceManager's sprite data (little-endian) and texture sizes.
 */
public class SzUtil
{
	public static int BytesToIntR(byte[] buf, int off)
	{
		return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8) | ((buf[off + 2] & 0xFF) << 16) | ((buf[off + 3] & 0xFF) << 24);
	}

	public static short BytesToShort(byte[] buf, int off)
	{
		return (short) ((buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8));
	}

	public static int unsignedToBytes(byte b)
	{
		return b & 0xFF;
	}

	/** The smallest power of two not below n, and at least 1 (100 gives 128). */
	public static int getPow2(int n)
	{
		int p = 1;
		while (p < n)
		{
			p <<= 1;
		}
		return p;
	}
}
