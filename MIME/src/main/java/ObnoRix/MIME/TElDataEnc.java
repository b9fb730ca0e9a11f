package ObnoRix.MIME;

/**
 * The content transfer encoding of a body (RFC 2045): 7bit, 8bit, base64 or quoted-printable.
 */
public enum TElDataEnc
{
	de7Bit,
	de8Bit,
	deBase64,
	deQuotedPrintable;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
