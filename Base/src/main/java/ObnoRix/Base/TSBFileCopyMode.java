package ObnoRix.Base;

/**
 * What multi-file transfers do with the sources: keep them (copy), delete each one once it is
 * transferred (move), or delete them all once every file is transferred.
 */
public enum TSBFileCopyMode
{
	fcmCopy,
	fcmCopyAndDeleteImmediately,
	fcmCopyAndDeleteOnCompletion;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
