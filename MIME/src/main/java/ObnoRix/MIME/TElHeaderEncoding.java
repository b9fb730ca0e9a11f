package ObnoRix.MIME;

/**
 * How header text that needs encoding is written (RFC 2047): heAutoDetect picks the shorter of the
 * Base64 ("B") and quoted-printable ("Q") encoded-words, he8bit writes the text in the charset as it
 * stands, heBase64 and heQuotedPrintable force one form.
 */
public enum TElHeaderEncoding
{
	heAutoDetect,
	he8bit,
	heBase64,
	heQuotedPrintable;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
