package ObnoRix.Base;

/**
 * The role that a TLS certificate is checked for: none, server, client, or both.
 */
public enum TSBHostRole
{
	hrNone,
	hrServer,
	hrClient,
	hrBoth;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
