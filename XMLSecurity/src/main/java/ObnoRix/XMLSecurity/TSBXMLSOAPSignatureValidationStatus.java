package ObnoRix.XMLSecurity;

/**
 * The outcome of validating a signature of a SOAP message.
 */
public enum TSBXMLSOAPSignatureValidationStatus
{
	ssvsUnknown,
	ssvsValid,
	ssvsInvalidSignature,
	ssvsInvalidReferenceDigest,
	ssvsNoKey;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBXMLSOAPSignatureValidationStatus fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
