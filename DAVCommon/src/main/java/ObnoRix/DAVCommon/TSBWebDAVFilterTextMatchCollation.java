package ObnoRix.DAVCommon;

/**
 * The collation of a text-match (RFC 4790): "i;ascii-casemap", "i;unicode-casemap" or "i;octet".
 */
public enum TSBWebDAVFilterTextMatchCollation
{
	wdfcAscii,
	wdfcUnicode,
	wdfcOctet;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
