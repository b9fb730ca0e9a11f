package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

/**
 * Binary Office unit: little-endian integers in byte buffers and the byte orders of the CryptoAPI
 * signature structures.
 */
public final class SBOfficeBinaryCore
{
	public static int bufferToInt32(byte[] Buffer, int Offset)
	{
		return SBUtils.getDWordLEFromByteArray(Buffer, Offset);
	}

	public static long bufferToInt64(byte[] Buffer, int Offset)
	{
		return SBUtils.getInt64LEFromByteArray(Buffer, Offset);
	}

	/**
	 * Writes Value at Offset of Buffer[0], which grows when it is too short.
	 */
	public static void int32ToBuffer(byte[][] Buffer, int Offset, int Value)
	{
		if (Buffer[0] == null || Buffer[0].length < Offset + 4)
			Buffer[0] = java.util.Arrays.copyOf(Buffer[0] == null ? new byte[0] : Buffer[0], Offset + 4);
		SBUtils.getByteArrayFromDWordLE(Value, Buffer[0], Offset);
	}

	public static void uInt32ToBuffer(byte[][] Buffer, int Offset, int Value)
	{
		int32ToBuffer(Buffer, Offset, Value);
	}

	public static void int64ToBuffer(byte[][] Buffer, int Offset, long Value)
	{
		int32ToBuffer(Buffer, Offset + 4, (int) (Value >>> 32));
		int32ToBuffer(Buffer, Offset, (int) Value);
	}

	/**
	 * A copy of Buffer in reverse order (CryptoAPI keeps signatures little-endian).
	 */
	public static byte[] reverseBuffer(byte[] Buffer)
	{
		int n = (Buffer == null) ? 0 : Buffer.length;
		byte[] result = new byte[n];
		for (int i = 0; i < n; i++)
			result[i] = Buffer[n - 1 - i];
		return result;
	}

	/**
	 * The signature times of the _signature stream hold the high double word of the FILETIME
	 * first; this swaps the two halves, both ways.
	 */
	public static long swapTimeEncoding(long Time)
	{
		return (Time << 32) | (Time >>> 32);
	}
}
