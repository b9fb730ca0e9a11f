package ObnoRix.PDF;

/**
 * How a string object is written: seBinary as a literal string with its bytes as they are,
 * seHexadecimal as a hexadecimal string, seText as a literal string with the bytes outside
 * 32..126 written as octal escapes.
 */
public enum TPDFStringEncoding
{
	seBinary,
	seHexadecimal,
	seText;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
