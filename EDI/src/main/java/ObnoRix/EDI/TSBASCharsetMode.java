package ObnoRix.EDI;

/**
 * Where the charset of a message's headers and texts comes from: ordinal 0 takes the one the message
 * declares, 1 forces the charset set on the component.
 */
public enum TSBASCharsetMode
{
	cmMessageDefined,
	cmUserDefined;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
