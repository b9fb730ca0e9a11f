package ObnoRix.HTTPCommon;

/**
 * Helpers that the HTTP client and server share for reading header blocks.
 */
public final class SBHTTPSCommon
{
	private SBHTTPSCommon()
	{
	}

	/**
	 * Looks for the blank line that ends a header block in Buffer[Index, Index + Size). The lines
	 * may end with CRLF or, from lax peers, with LF alone; whichever blank line comes first counts.
	 * Gives true with Delimiter[0] the line end (CRLF or LF) and EndHeaderIndex[0] the position
	 * where the blank line's two line ends start, so the block is Buffer[Index, EndHeaderIndex)
	 * and what follows starts 2 * Delimiter.length on. Gives false while the block isn't complete;
	 * Delimiter[0] is then the end of the first line, when there is one.
	 */
	public static boolean httpHeaderGetDelimiter(byte[] Buffer, int Index, int Size, byte[][] Delimiter, int[] EndHeaderIndex)
	{
		int Len = Buffer == null ? 0 : Buffer.length;
		int End = Math.min(Len, Index + Size);
		boolean FirstLine = true;
		for (int i = Math.max(Index, 0); i < End; i++)
		{
			if (Buffer[i] != '\n')
				continue;
			boolean CR = (i > Index) && (Buffer[i - 1] == '\r');
			if (FirstLine)
			{
				Delimiter[0] = CR ? new byte[] { '\r', '\n' } : new byte[] { '\n' };
				FirstLine = false;
			}
			// the line end just before this one: LF at i - 1, or CRLF at i - 3, i - 2 (after CR at i - 1)
			if (!CR && (i > Index) && (Buffer[i - 1] == '\n'))
			{
				Delimiter[0] = new byte[] { '\n' };
				EndHeaderIndex[0] = i - 1;
				return true;
			}
			if (CR && (i - 3 >= Index) && (Buffer[i - 2] == '\n') && (Buffer[i - 3] == '\r'))
			{
				Delimiter[0] = new byte[] { '\r', '\n' };
				EndHeaderIndex[0] = i - 3;
				return true;
			}
		}
		if (FirstLine)
			Delimiter[0] = new byte[0];
		return false;
	}
}
