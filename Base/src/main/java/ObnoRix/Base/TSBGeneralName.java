package ObnoRix.Base;

/**
 * The kinds of a GeneralName (RFC 5280, 4.2.1.6) in the order the code counts them: ordinal 2 is a
 * directory name, 4 a URI.
 */
public enum TSBGeneralName
{
	gnRFC822Name,
	gnDNSName,
	gnDirectoryName,
	gnEdiPartyName,
	gnUniformResourceIdentifier,
	gnIPAddress,
	gnRegisteredID,
	gnOtherName,
	gnUnknown,
	gnPermanentIdentifier;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBGeneralName fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
