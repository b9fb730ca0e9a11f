package ObnoRix.SAMLCommon;

/**
 * The root of a metadata document: unknown, one EntityDescriptor, or an
 * EntitiesDescriptor holding several.
 */
public enum TSBSAMLMetaRootElementType
{
	mretUnknown,
	mretSingleEntity,
	mretMultipleEntities;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLMetaRootElementType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
