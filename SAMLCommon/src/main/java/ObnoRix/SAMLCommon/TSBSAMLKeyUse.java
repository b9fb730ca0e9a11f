package ObnoRix.SAMLCommon;

/**
 * The use attribute of a metadata KeyDescriptor: none given (any use), encryption or signing.
 */
public enum TSBSAMLKeyUse
{
	skuNone,
	skuEncryption,
	skuSigning;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLKeyUse fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
