package ObnoRix.PDF;

/**
 * Kind of a cross-reference entry: etFree for a free object, etNormal for an object at a byte
 * offset of the file, etObjStream for an object kept in an object stream (ISO 32000-1, 7.5.8.3).
 */
public enum TPDFXrefEntryType
{
	etFree,
	etNormal,
	etObjStream;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
