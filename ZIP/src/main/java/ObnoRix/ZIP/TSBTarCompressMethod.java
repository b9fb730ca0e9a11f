package ObnoRix.ZIP;

/**
 * How a tar archive is packed: not at all, with gzip or with bzip2.
 */
public enum TSBTarCompressMethod
{
	cmNone,
	cmGZip,
	cmBZip2;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
