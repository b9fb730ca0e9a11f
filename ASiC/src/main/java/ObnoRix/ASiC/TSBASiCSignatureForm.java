package ObnoRix.ASiC;

/**
 * The form of an ASiC container: ASiC-S holds one signed document, ASiC-E any number of documents
 * with manifests. Unknown until a container is created or opened.
 */
public enum TSBASiCSignatureForm
{
	asfUnknown,
	asfSimple,
	asfExtended;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBASiCSignatureForm fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
