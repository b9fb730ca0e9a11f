package ObnoRix.PGP;

/**
 * How a message read is signed: signature packets before the data, one-pass signature packets
 * (RFC 4880, 5.4), a detached signature, or the cleartext signature framework (RFC 4880, 7).
 */
public enum TSBPGPSignatureType
{
	stNormal,
	stOnePass,
	stDetached,
	stCleartext;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
