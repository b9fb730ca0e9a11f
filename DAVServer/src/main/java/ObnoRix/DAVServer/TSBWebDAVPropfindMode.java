package ObnoRix.DAVServer;

/**
 * What a PROPFIND asks for (RFC 4918, section 9.1): the named properties, the property names
 * only, or all properties.
 */
public enum TSBWebDAVPropfindMode
{
	pfmProp,
	pfmPropname,
	pfmAllprop;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
