package ObnoRix.ZIP;

/**
 * What a tar entry is, after the typeflag of its header.
 */
public enum TSBTarFileType
{
	uftFIFOSpecial,
	uftCharacterSpecial,
	uftDirectory,
	uftBlockSpecial,
	uftRegularFile,
	uftSymbolicLink;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
