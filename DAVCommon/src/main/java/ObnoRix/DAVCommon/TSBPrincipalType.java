package ObnoRix.DAVCommon;

/**
 * The principal an ACE or a required-principal restriction names (RFC 3744, sections 5.5.1 and
 * 5.6.2): none yet, all, authenticated, unauthenticated, self, a principal URL (href), a property
 * holding the principal, or the DAV:owner / DAV:group property.
 */
public enum TSBPrincipalType
{
	wptNone,
	wptAll,
	wptAuthenticated,
	wptUnauthenticated,
	wptSelf,
	wptHref,
	wptProperty,
	wptPropertyOwner,
	wptPropertyGroup;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
