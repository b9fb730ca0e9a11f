package ObnoRix.Cloud;

/**
 * The size of a Dropbox thumbnail; disDefault sends no size.
 */
public enum TSBDropboxImageSize
{
	disDefault,
	disXS,
	disS,
	disM,
	disL,
	disXL;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
