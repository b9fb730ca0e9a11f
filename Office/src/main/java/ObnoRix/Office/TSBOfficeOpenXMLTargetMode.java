package ObnoRix.Office;

/**
 * Whether the target of an OpenXML relationship is a part of the package or an outside resource.
 */
public enum TSBOfficeOpenXMLTargetMode
{
	tmInternal,
	tmExternal;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
