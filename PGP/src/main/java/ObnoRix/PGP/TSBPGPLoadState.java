package ObnoRix.PGP;

/**
 * The step a packet reader is at: the tag octet, the old-format or new-format length octets, a partial body chunk, a body of indeterminate length, the last body chunk, or done (RFC 4880, 4.2).
 */
public enum TSBPGPLoadState
{
	lsHeader,
	lsOldPacketLen,
	lsNewPacketLen,
	lsChunk,
	lsUndefSizeChunk,
	lsLastChunk,
	lsFinished;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
