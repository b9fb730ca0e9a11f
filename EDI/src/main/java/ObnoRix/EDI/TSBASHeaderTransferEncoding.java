package ObnoRix.EDI;

/**
 * The encoding of header values and of the text parts of a receipt: ordinal 0 lets the message
 * choose, 1 to 4 are 7bit, 8bit, base64 and quoted-printable (SBASCommon.Encodings is indexed by the
 * ordinal).
 */
public enum TSBASHeaderTransferEncoding
{
	hteAuto,
	hte7Bit,
	hte8Bit,
	hteBase64,
	hteQuotedPrintable;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
