package ObnoRix.Base;

/**
 * A stream over a Unicode string, as UTF-16 little endian bytes.
 */
public class TPlWideStringStream extends TPlCustomStringStream
{
	public TPlWideStringStream()
	{
	}

	/**
	 * The stream holds Value, positioned at its start.
	 */
	public void setData(String Value)
	{
		byte[] Data = SBUtils.wideBytesOf(Value);
		clear();
		write(Data, 0, Data.length);
		setPosition(0);
	}
}
