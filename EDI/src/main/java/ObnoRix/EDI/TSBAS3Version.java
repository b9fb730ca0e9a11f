package ObnoRix.EDI;

/**
 * The AS3-Version of a message (RFC 4823); SBAS3 writes ordinals 0 to 2 as 1.0, 1.1 and 1.2.
 */
public enum TSBAS3Version
{
	as3Ver10,
	as3Ver11,
	as3Ver12;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
