package ObnoRix.XMLSecurity;

/**
 * Where a WS-Security signature puts the signing certificate: nowhere, or in a BinarySecurityToken.
 */
public enum TSBXMLWSSEmbedCertificate
{
	wecNone,
	wecInBinarySecurityToken;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBXMLWSSEmbedCertificate fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
