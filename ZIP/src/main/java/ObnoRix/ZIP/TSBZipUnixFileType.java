package ObnoRix.ZIP;

/**
 * The file type held in the upper bits of a Unix mode.
 */
public enum TSBZipUnixFileType
{
	uftNamedPipe,
	uftCharacterSpecial,
	uftDirectory,
	uftBlockSpecial,
	uftRegularFile,
	uftSymbolicLink,
	uftSocket;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
