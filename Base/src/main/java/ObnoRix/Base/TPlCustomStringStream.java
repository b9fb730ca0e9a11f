package ObnoRix.Base;

/**
 * A stream over the bytes of a string, held in memory.
 */
public class TPlCustomStringStream extends TElMemoryStream
{
	public TPlCustomStringStream()
	{
	}
}
