package ObnoRix.MIME;

/**
 * The form of a header token (RFC 2047): plain text, or an encoded-word in the "Q" or "B" encoding.
 */
public enum TElEncodingType
{
	etNotEncoded,
	etQuotedPrintable,
	etBase64;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
