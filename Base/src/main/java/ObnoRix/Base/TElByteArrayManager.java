package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Hands out byte arrays for buffers and takes them back, wiping what they held.
 */
public class TElByteArrayManager extends TObject
{
	public TElByteArrayManager()
	{
		super();
	}

	/**
	 * A zeroed array of Size bytes.
	 */
	public byte[] getArray(int Size)
	{
		return new byte[Size];
	}

	/**
	 * Wipes Arr[0] and leaves it empty.
	 */
	public void releaseArray(byte[][] Arr)
	{
		SBUtils.releaseArray(Arr, true);
	}

	/**
	 * Makes Arr[0] Size bytes long, keeping its first bytes; the old array is wiped.
	 */
	public void resizeArray(byte[][] Arr, int Size)
	{
		byte[] Old = Arr[0];
		int OldLen = Old == null ? 0 : Old.length;
		if (OldLen == Size)
			return;
		byte[] New = getArray(Size);
		if (OldLen > 0)
			System.arraycopy(Old, 0, New, 0, Math.min(OldLen, Size));
		releaseArray(Arr);
		Arr[0] = New;
	}
}
