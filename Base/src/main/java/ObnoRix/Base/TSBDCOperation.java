package ObnoRix.Base;

/**
 * The operation a distributed-signing request asks for: a PKCS#1 signature over a hash, or a
 * PKCS#7 (CMS) signature.
 */
public enum TSBDCOperation
{
	dcoUnknown,
	dcoPKCS1Sign,
	dcoPKCS7Sign;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
