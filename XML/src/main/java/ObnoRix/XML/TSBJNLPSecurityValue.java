package ObnoRix.XML;

/**
 * The security element of a JNLP file: none, or all permissions.
 */
public enum TSBJNLPSecurityValue
{
	jsvNone,
	jsvAllPermissions;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
