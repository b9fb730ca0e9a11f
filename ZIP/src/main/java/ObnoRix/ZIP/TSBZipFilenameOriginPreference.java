package ObnoRix.ZIP;

/**
 * Where an entry's name is taken from: the header's name bytes, the Info-ZIP Unicode path extra
 * field (an entry without a valid one is an error), or that field when valid and else the header.
 */
public enum TSBZipFilenameOriginPreference
{
	fopHeader,
	fopExtension,
	fopExtensionIfValid;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
