package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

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
		FData = (Value == null ? "" : Value).getBytes(StandardCharsets.UTF_16LE);
		FSize = FData.length;
		FPosition = 0;
	}
}
