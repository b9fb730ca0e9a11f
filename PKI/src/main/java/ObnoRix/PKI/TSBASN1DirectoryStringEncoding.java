package ObnoRix.PKI;

/**
 * The string type a DirectoryString (RFC 5280) is written with: TeletexString, PrintableString, UniversalString, UTF8String or BMPString.
 */
public enum TSBASN1DirectoryStringEncoding
{
	dseTeletexString,
	dsePrintableString,
	dseUniversalString,
	dseUTF8String,
	dseBMPString;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
