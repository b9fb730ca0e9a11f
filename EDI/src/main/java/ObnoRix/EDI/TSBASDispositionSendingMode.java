package ObnoRix.EDI;

/**
 * The sending mode of an MDN disposition (RFC 3798, 3.2.6.1): MDN-sent-manually (ordinal 0) or
 * MDN-sent-automatically.
 */
public enum TSBASDispositionSendingMode
{
	dsmSentManually,
	dsmSentAutomatically;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
