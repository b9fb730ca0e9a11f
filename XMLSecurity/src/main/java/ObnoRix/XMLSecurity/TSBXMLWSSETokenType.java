package ObnoRix.XMLSecurity;

/**
 * The value type of a WS-Security binary security token (X.509 v3 certificate, X.509 PKIPath, PKCS#7).
 */
public enum TSBXMLWSSETokenType
{
	wttUnknown,
	wttX509v3,
	wttX509PKIPathv1,
	wttPKCS7;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBXMLWSSETokenType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
