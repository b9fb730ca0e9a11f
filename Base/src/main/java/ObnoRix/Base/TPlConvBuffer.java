/*
 * Collects bytes in a growable array, then hands them out either by writing them to a stream with
 * flush or as a copy with toBytes.
 */
package ObnoRix.Base;

import java.util.Arrays;

import org.freepascal.rtl.TObject;

public class TPlConvBuffer extends TObject implements IPlConvBuffer
{
	protected byte[] FData = new byte[64];

	protected int FCount;

	public TPlConvBuffer()
	{
	}

	public void put(byte[] Data, int Offset, int Count)
	{
		// Grows to at least double. With 64 bytes of room, 60 held and 10 added, the new size is
		// max(128, 70) = 128.
		if (FCount + Count > FData.length)
			FData = Arrays.copyOf(FData, Math.max(FData.length * 2, FCount + Count));
		System.arraycopy(Data, Offset, FData, FCount, Count);
		FCount += Count;
	}

	public void clear(boolean FreeMemory)
	{
		FCount = 0;
		if (FreeMemory)
			FData = new byte[64];
	}

	public void flush(TElStream Stream)
	{
		if (FCount > 0)
			Stream.write(FData, 0, FCount);
		FCount = 0;
	}

	/** the bytes held */
	final byte[] toBytes()
	{
		return Arrays.copyOf(FData, FCount);
	}
}
