package ObnoRix.EDI;

/**
 * The AS2-Version of a message (RFC 4130, 6.1); SBAS2 writes ordinals 0 to 2 as 1.0, 1.1 and 1.2.
 */
public enum TSBAS2Version
{
	as2Ver10,
	as2Ver11,
	as2Ver12;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
