package ObnoRix.ZIP;

/**
 * What adding an entry whose name is already in the archive does: replace it always, never, only
 * when the added file is newer, or ask through the user action event.
 */
public enum TSBArcReplaceMode
{
	armAlways,
	armNever,
	armIfNewer,
	armAsk;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
