package ObnoRix.Base;

/**
 * What the remote side of an asynchronous signing makes: a PKCS#1 signature value, or a whole
 * PKCS#7 signature.
 */
public enum TSBDCAsyncSignMethod
{
	asmPKCS1,
	asmPKCS7;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
