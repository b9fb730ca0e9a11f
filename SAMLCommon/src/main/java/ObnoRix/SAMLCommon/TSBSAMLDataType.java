package ObnoRix.SAMLCommon;

/**
 * What a binding found in a message: nothing, a request, a response, or an artifact.
 */
public enum TSBSAMLDataType
{
	sdtNone,
	sdtRequest,
	sdtResponse,
	sdtArtifact;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLDataType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
