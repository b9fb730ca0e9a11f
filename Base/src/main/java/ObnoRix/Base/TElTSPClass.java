package ObnoRix.Base;

/**
 * The base of the time-stamp (RFC 3161) client and server.
 */
public class TElTSPClass extends TSBBaseObject
{
	protected TSBBaseObject FOwner;

	public TElTSPClass(TSBBaseObject Owner)
	{
		super();
		FOwner = Owner;
	}

	public TElTSPClass()
	{
		this(null);
	}
}
