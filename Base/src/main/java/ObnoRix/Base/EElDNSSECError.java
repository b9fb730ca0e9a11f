package ObnoRix.Base;

/**
 * Raised when a host name can't be resolved in the way the DNS settings demand.
 */
public class EElDNSSECError extends EObnoRixError
{
	public EElDNSSECError(String Message, int Code)
	{
		super(Message, Code);
	}
}
