package ObnoRix.Cloud;

/**
 * What an encoding handler can do: encode and decode as a stream, and with random access.
 */
public enum TSBEncodingHandlerFeature
{
	ehfEncoding,
	ehfDecoding,
	ehfRandomAccessEncoding,
	ehfRandomAccessDecoding;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
